package j5;

import kotlin.Pair;

/** kotlin.Pair under its R8 name; holds the real Pair. */
public final class c_2<A, B> {
    public final Pair<A, B> pair;

    public c_2(A first, B second) { this.pair = new Pair<>(first, second); }

    @SuppressWarnings("unchecked")
    public static <K, V> Pair<K, V>[] unwrap(c_2<K, V>[] pairs) {
        Pair<K, V>[] out = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) out[i] = pairs[i].pair;
        return out;
    }
}
