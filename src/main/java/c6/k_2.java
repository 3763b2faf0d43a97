package c6;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt.take under its R8 name (count first, as the callers pass it). */
public final class k_2 {
    private k_2() {}

    public static String K0(int n, String s) { return StringsKt.take(s, n); }
}
