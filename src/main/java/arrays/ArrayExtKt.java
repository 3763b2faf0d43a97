package arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's joinToString for byte arrays, as AppUtils calls it. */
public final class ArrayExtKt {
    private ArrayExtKt() {
    }

    /** {@code bytes.joinToString("") { transform(it) }}: no separator, so hashed names match. */
    public static String joinToString(byte[] bytes, Function1<? super Byte, ? extends CharSequence> transform) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", transform);
    }
}
