package c6;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under its R8 name (the members the API client calls); each hands on to it. */
public final class j_2 {
    private j_2() {}

    public static CharSequence I0(CharSequence s) { return StringsKt.trim(s); }

    public static String J0(String s, char... chars) { return StringsKt.trimEnd(s, chars); }

    public static boolean d0(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean C0(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    public static boolean o0(CharSequence s) { return StringsKt.isBlank(s); }

    public static boolean h0(String a, String b) { return StringsKt.equals(a, b, true); }
}
