package i6;

import okhttp3.HttpUrl;

/** okhttp3.HttpUrl.Builder under its R8 name; holds the real builder. */
public final class s_2 {
    public final HttpUrl.Builder builder;

    public s_2(HttpUrl.Builder builder) { this.builder = builder; }

    /** addQueryParameter(name, value) */
    public s_2 a(String name, String value) {
        builder.addQueryParameter(name, value);
        return this;
    }

    /** build() */
    public t_2 b() { return new t_2(builder.build()); }
}
