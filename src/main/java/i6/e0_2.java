package i6;

import java.io.Closeable;

import okhttp3.Response;

/** okhttp3.Response under its R8 name; holds the real response. {@code N} is its body, {@code K} its code. */
public final class e0_2 implements Closeable {
    public final Response response;
    public final g0_2 N;
    public final int K;

    public e0_2(Response response) {
        this.response = response;
        this.N = response.body() != null ? new g0_2(response.body()) : null;
        this.K = response.code();
    }

    /** isSuccessful() */
    public boolean D() { return response.isSuccessful(); }

    /** header(name) */
    public static String n(e0_2 r, String name) { return r.response.header(name); }

    @Override
    public void close() { response.close(); }
}
