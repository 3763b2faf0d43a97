package androidx.fragment.app;

/** R8-outlined string concatenations. */
public final class q_2 {
    private q_2() {
    }

    public static String p(String prefix, int value) {
        return prefix + value;
    }

    public static String t(String a, String b, String c) {
        return a + b + c;
    }
}
