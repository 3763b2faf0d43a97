package i6;

import okhttp3.OkHttpClient;

/** The app's OkHttpClient under the name the media3 data-source factories import. */
public class CallFactory extends y_2 {
    public CallFactory(OkHttpClient.Builder builder) { super(builder); }
}
