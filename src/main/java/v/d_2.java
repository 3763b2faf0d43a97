package v;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/** kotlin.collections.MapsKt and kotlin.ranges.RangesKt members under their R8 names. */
public final class d_2 {
    private d_2() {}

    public static int p0(int expectedSize) { return MapsKt.mapCapacity(expectedSize); }

    public static <K, V> Map<K, V> q0(j5.c_2<K, V> pair) { return MapsKt.mapOf(pair.pair); }

    public static int x(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }
}
