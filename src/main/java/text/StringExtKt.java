package text;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under the decompiled name; each member hands on to it. */
public final class StringExtKt {
    private StringExtKt() {}

    public static CharSequence trim(CharSequence s) { return StringsKt.trim(s); }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    public static boolean isBlank(CharSequence s) { return StringsKt.isBlank(s); }

    public static String substringBefore(String s, char delimiter) { return StringsKt.substringBefore(s, delimiter, s); }
}
