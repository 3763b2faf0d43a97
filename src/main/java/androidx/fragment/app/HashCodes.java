package androidx.fragment.app;

/** An R8 outline of the app's data-class hashCode step (not part of the fragment library): (h + o.hashCode()) * m. */
public final class HashCodes {
    private HashCodes() {}

    public static int combine(Object o, int h, int m) { return (h + o.hashCode()) * m; }
}
