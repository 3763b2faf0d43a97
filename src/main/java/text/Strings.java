package text;

import kotlin.text.StringsKt;

/** String helpers under the name the decompiled files use. */
public final class Strings {
    private Strings() {
    }

    /** The first {@code n} characters of {@code s} (all of it when shorter). */
    public static String truncate(int n, String s) {
        return StringsKt.take(s, n);
    }
}
