package text;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt.toLongOrNull under the decompiled name. */
public final class NumberUtils {
    private NumberUtils() {}

    public static Long toLongOrNull(String s) { return StringsKt.toLongOrNull(s); }
}
