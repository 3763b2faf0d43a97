package c6;

import kotlin.text.StringsKt;

/** Stands for kotlin.text.StringsKt under the decompiled name; each member hands on to it. */
public final class StringExtKt {
    private StringExtKt() {}

    public static boolean isBlank(CharSequence s) { return StringsKt.isBlank(s); }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) { return StringsKt.endsWith(s, suffix, ignoreCase); }

    public static boolean equalsIgnoreCase(String a, String b) { return StringsKt.equals(a, b, true); }

    public static CharSequence trim(String s) { return StringsKt.trim((CharSequence) s); }

    public static String substringBefore(String s, String delimiter) { return StringsKt.substringBefore(s, delimiter, s); }

    public static String substringAfter(String s, String delimiter, String missing) { return StringsKt.substringAfter(s, delimiter, missing); }
}
