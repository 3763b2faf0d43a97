/*
 * Builds and shares the OkHttp clients the proxy uses. A static block creates two base clients: a
 * default one for plain HTTP, and one for HTTPS that uses a socket factory from the SSL context
 * together with a CustomTrustManager and the shared hostname verifier. clientFor derives a client
 * from the matching base with its own timeouts, DNS and range or live handling, and stores it in a
 * concurrent map so that later calls with equal settings reuse it.
 */
package app.proxy;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import okhttp3.ConnectionPool;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClients {

    public static final ProxyHostnameVerifier hostnameVerifier = new ProxyHostnameVerifier();

    public static final OkHttpClient liveClient;

    public static final OkHttpClient cachingClient;

    /**
     * Filled only by clientFor; the key receives the HTTPS flag, not the URL itself.
     */
    public static final ConcurrentHashMap<ClientKey, OkHttpClient> clientsByKey = new ConcurrentHashMap<>();

    static {
        Lazy socketSslContext = LazyKt.lazy(SslContextInitializer.INSTANCE);
        OkHttpClient.Builder newBuilder = new OkHttpClient.Builder();
        liveClient = newBuilder.build();
        OkHttpClient.Builder newBuilder2 = new OkHttpClient.Builder();
        // Reading the value here runs the initializer right away, during class loading, instead of
        // on first use.
        Object sslContext = socketSslContext.getValue();
        Intrinsics.checkNotNullExpressionValue(sslContext, "getValue(...)");
        SSLSocketFactory socketFactory = ((SSLContext) sslContext).getSocketFactory();
        Intrinsics.checkNotNullExpressionValue(socketFactory, "getSocketFactory(...)");
        CustomTrustManager customTrustManager = new CustomTrustManager();
        newBuilder2.sslSocketFactory(socketFactory, customTrustManager);
        newBuilder2.hostnameVerifier(hostnameVerifier);
        cachingClient = newBuilder2.build();
    }

    public static OkHttpClient cachingClientFor(String str, long j, long j2, long j3) {
        Intrinsics.checkNotNullParameter(str, "baseUrl");
        return clientFor(str, j, j2, j3, true, false);
    }

    /**
     * j, j2 and j3 are the connect, read and write timeouts in milliseconds. If two threads miss
     * the map at once, both build a client, but putIfAbsent keeps whichever was stored first and
     * both callers return that one.
     */
    public static OkHttpClient clientFor(String str, long j, long j2, long j3, boolean z, boolean z2) {
        ClientKey clientKey = new ClientKey(isHttps(str), j, j2, j3, z, z2);
        ConcurrentHashMap concurrentHashMap = clientsByKey;
        Object object = concurrentHashMap.get(clientKey);
        if (object == null) {
            OkHttpClient base;
            if (isHttps(str)) {
                base = cachingClient;
            } else {
                base = liveClient;
            }

            // newBuilder copies the base settings, so HTTPS clients keep the custom socket
            // factory, trust manager and verifier, and share the base connection pool unless it is
            // replaced below.
            OkHttpClient.Builder httpClientBuilder = base.newBuilder();
            List arrayList = httpClientBuilder.interceptors();

            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            Intrinsics.checkNotNullParameter(timeUnit, "unit");
            httpClientBuilder.connectTimeout(j, timeUnit);
            httpClientBuilder.readTimeout(j2, timeUnit);
            httpClientBuilder.writeTimeout(j3, timeUnit);

            httpClientBuilder.dns(NetUtils.DNS);
            // When both flags are set, only the range interceptor is added and the default pool is
            // kept.
            if (z) {
                arrayList.add(RangeInterceptor.INSTANCE);
            } else if (z2) {
                arrayList.add(LiveBypassInterceptor.INSTANCE);

                // live streams get a pool that keeps no idle connections
                httpClientBuilder.connectionPool(
                        new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
            }
            OkHttpClient callFactory = httpClientBuilder.build();
            object = concurrentHashMap.putIfAbsent(clientKey, callFactory);
            if (object == null) {
                object = callFactory;
            }
        }
        return (OkHttpClient) object;
    }

    public static boolean isHttps(String str) {
        Intrinsics.checkNotNullParameter(str, "baseUrl");
        return StringsKt.startsWith(StringsKt.trim(str).toString(), "https://", true);
    }
}
