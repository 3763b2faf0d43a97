package app.bridge;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asks the update hub for the latest version. The hub's address is the setting {@code hub_url} in
 * the app's prefs, empty by default; the request carries the app's versionCode.
 */
public final class PingClient {
    public static final String HUB_URL = "hub_url";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();

    private PingClient() {
    }

    /** The hub's reply body, or "" when no address is set, the hub is unreachable or answers an error. */
    public static String pingServer(Context context) {
        try {
            UpdateParser.loadKey(context);
            String address = context.getSharedPreferences(UpdatePrefs.FILE, 0).getString(HUB_URL, "");
            HttpUrl url = address == null ? null : HttpUrl.parse(address.trim());
            if (url == null) return "";
            Request request = new Request.Builder()
                    .url(url.newBuilder()
                            .setQueryParameter("versionCode", String.valueOf(UpdateParser.APP_VERSION_CODE))
                            .build())
                    .build();
            try (Response response = CLIENT.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) return "";
                return body.string();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
