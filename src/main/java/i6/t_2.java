package i6;

import okhttp3.HttpUrl;

/** okhttp3.HttpUrl under its R8 name; holds the real URL. {@code h} is its string form. */
public final class t_2 {
    /** HttpUrl's hex digits, read by the callers' inlined class initialisation. */
    public static final char[] j = "0123456789ABCDEF".toCharArray();

    public final HttpUrl url;
    public final String h;

    public t_2(HttpUrl url) {
        this.url = url;
        this.h = url.toString();
    }

    /** newBuilder() */
    public s_2 f() { return new s_2(url.newBuilder()); }
}
