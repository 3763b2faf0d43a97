package k5;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import j5.c_2;

/** kotlin.collections.MapsKt.putAll and mapOf under their R8 names. */
public final class p_2 {
    private p_2() {}

    public static <K, V> void d1(Map<? super K, ? super V> map, c_2<K, V>[] pairs) { MapsKt.putAll(map, c_2.unwrap(pairs)); }

    @SafeVarargs
    public static <K, V> Map<K, V> a1(c_2<K, V>... pairs) { return MapsKt.mapOf(c_2.<K, V>unwrap(pairs)); }
}
