package i6;

import okhttp3.Request;

/** okhttp3.Request.Builder under its R8 name; holds the real builder. */
public final class a0_2 {
    public final Request.Builder builder = new Request.Builder();

    /** url(HttpUrl) */
    public a0_2 f(t_2 url) {
        builder.url(url.url);
        return this;
    }

    /** url(String) */
    public a0_2 g(String url) {
        builder.url(url);
        return this;
    }

    /** header(name, value) */
    public a0_2 c(String name, String value) {
        builder.header(name, value);
        return this;
    }

    /** get() */
    public a0_2 b() {
        builder.get();
        return this;
    }

    /** build() */
    public b0_2 a() { return new b0_2(builder.build()); }
}
