package app.bridge;

import androidx.media3.datasource.okhttp.OkHttpDataSource;

import app.proxy.HttpClients;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Builds PlayerScreen's data source factory for live https: the live client over TLS. Clients
 * are keyed on the URL's scheme, so the loopback host only picks http or https; timeouts are 15
 * s, 180 s, 30 s.
 */
public final class LiveCachedSourceFactoryProvider extends Lambda implements Function0 {
    public static final LiveCachedSourceFactoryProvider INSTANCE = new LiveCachedSourceFactoryProvider();

    public LiveCachedSourceFactoryProvider() { super(0); }

    @Override
    public Object invoke() {
        return new OkHttpDataSource.Factory(HttpClients.clientFor("https://127.0.0.1", 15_000L, 180_000L, 30_000L, false, true));
    }
}
