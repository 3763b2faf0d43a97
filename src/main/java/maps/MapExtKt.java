package maps;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import data.Announcement;

/** Kotlin's {@code mapOf(vararg pairs)} under the name the decompiled files use. */
public final class MapExtKt {
    private MapExtKt() {
    }

    public static Map<Object, Object> mapOf(Announcement... entries) {
        Pair<?, ?>[] pairs = new Pair<?, ?>[entries.length];
        for (int i = 0; i < entries.length; i++) {
            pairs[i] = new Pair<>(entries[i].first, entries[i].second);
        }
        return MapsKt.mapOf((Pair<Object, Object>[]) pairs);
    }
}
