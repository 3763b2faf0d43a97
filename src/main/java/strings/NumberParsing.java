package strings;

import kotlin.text.StringsKt;

/** kotlin.text's String.toLongOrNull under the decompiled name. */
public final class NumberParsing {
    private NumberParsing() {}

    public static Long parseLongOrNull(String s) { return StringsKt.toLongOrNull(s); }
}
