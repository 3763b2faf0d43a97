package app.text;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/**
 * The step that turns a digest into a hashed file name (download metadata, covers): each byte
 * formatted by {@code format} and joined with "" (Kotlin's {@code ByteArray.joinToString("") {…}}).
 */
public final class HexUtilsKt {
    private HexUtilsKt() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String toHex(byte[] bytes, Function1 format) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", format);
    }
}
