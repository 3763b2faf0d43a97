/*
 * Media3 data source factory exposed as a Kotlin no-argument function, so it can be passed where a
 * lambda is expected; each invocation wraps an OkHttp client in OkHttpDataSource.Factory.
 */
package app.bridge;

import androidx.media3.datasource.okhttp.OkHttpDataSource;

import app.proxy.HttpClients;
import okhttp3.OkHttpClient;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

public final class HttpDataSourceFactory extends Lambda implements Function0 {
    public static final HttpDataSourceFactory INSTANCE = new HttpDataSourceFactory(0);

    public HttpDataSourceFactory(int arity) { super(arity); }

    @Override
    public Object invoke() {
        // A client is requested on every call, with a loopback base URL and three fixed long
        // arguments.
        OkHttpClient client = HttpClients.cachingClientFor("https://127.0.0.1", 15_000L, 180_000L, 30_000L);
        return new OkHttpDataSource.Factory(client);
    }
}
