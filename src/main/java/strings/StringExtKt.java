package strings;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt under the decompiled name; each member hands on to it. removePrefix keeps
 * the order its callers use: the prefix first, then the string it is taken off.
 */
public final class StringExtKt {
    private StringExtKt() {}

    public static CharSequence trim(String s) { return StringsKt.trim((CharSequence) s); }

    public static boolean isBlank(CharSequence s) { return StringsKt.isBlank(s); }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    public static boolean endsWithIgnoreCase(String s, String suffix, boolean ignoreCase) { return StringsKt.endsWith(s, suffix, ignoreCase); }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static String removePrefix(String prefix, String s) { return StringsKt.removePrefix(s, prefix); }
}
