package http;

import okhttp3.OkHttpClient;

/** The app's OkHttpClient under the name HttpClients builds; {@code new CallFactory(builder)} = builder.build(). */
public class CallFactory extends i6.CallFactory {
    public CallFactory(OkHttpClient.Builder builder) { super(builder); }
}
