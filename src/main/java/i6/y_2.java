package i6;

import okhttp3.OkHttpClient;

/** okhttp3.OkHttpClient under its R8 name: the real client, plus {@code a(request)} = newCall(request). */
public class y_2 extends OkHttpClient {
    public y_2(OkHttpClient.Builder builder) { super(builder); }

    public y_2(w_2 builder) { super(builder.build()); }

    /** newCall(request) */
    public x_2 a(b0_2 request) { return new x_2(newCall(request.request)); }
}
