package app.proxy;

import text.StringExtKt;

import http.CallFactory;
import http.HttpClientBuilder;

import core.Lazy;

import jvm.Checks;
import jvm.KotlinUtils;

import internal.TimeUtils;

import collections.CollectionUtils;

import pool.ConnectionPool;

import platform.CertificatePinners;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClients {

    public static final ProxyHostnameVerifier hostnameVerifier = new ProxyHostnameVerifier();

    public static final CallFactory liveClient;

    public static final CallFactory cachingClient;

    public static final ConcurrentHashMap<ClientKey, CallFactory> clientsByKey = new ConcurrentHashMap<>();

    static {
        Lazy socketSslContext = KotlinUtils.lazy(SslContextInitializer.INSTANCE);
        HttpClientBuilder newBuilder = new HttpClientBuilder();
        liveClient = new CallFactory(newBuilder);
        HttpClientBuilder newBuilder2 = new HttpClientBuilder();
        Object sslContext = socketSslContext.getValue();
        Checks.checkNotNullExpressionValue("getValue(...)", sslContext);
        SSLSocketFactory socketFactory = ((SSLContext) sslContext).getSocketFactory();
        Checks.checkNotNullExpressionValue("getSocketFactory(...)", socketFactory);
        if (!Checks.areEqual(socketFactory, newBuilder2.sslSocketFactory) ||
                !Checks.areEqual(hostnameVerifier, newBuilder2.hostnameVerifier)) {
            newBuilder2.cachedClient = null;
        }
        newBuilder2.sslSocketFactory = socketFactory;
        CertificatePinners certificatePinners = CertificatePinners.INSTANCE;

        newBuilder2.certificatePinner = certificatePinners.forConfig(hostnameVerifier);
        newBuilder2.hostnameVerifier = hostnameVerifier;
        CustomTrustManager customTrustManager = new CustomTrustManager();
        if (!Checks.areEqual(customTrustManager, newBuilder2.x509TrustManager)) {
            newBuilder2.cachedClient = null;
        }
        newBuilder2.x509TrustManager = customTrustManager;
        cachingClient = new CallFactory(newBuilder2);
    }

    public static CallFactory cachingClientFor(String str, long j, long j2, long j3) {
        Checks.checkNotNullParameter("baseUrl", str);
        return clientFor(str, j, j2, j3, true, false);
    }

    public static CallFactory clientFor(String str, long j, long j2, long j3, boolean z, boolean z2) {
        ClientKey clientKey = new ClientKey(isHttps(str), j, j2, j3, z, z2);
        ConcurrentHashMap concurrentHashMap = clientsByKey;
        Object object = concurrentHashMap.get(clientKey);
        if (object == null) {
            CallFactory base;
            if (isHttps(str)) {
                base = cachingClient;
            } else {
                base = liveClient;
            }

            HttpClientBuilder httpClientBuilder = new HttpClientBuilder();
            httpClientBuilder.dispatcher = base.dispatcher;
            httpClientBuilder.connectionPool = base.connectionPool;
            ArrayList arrayList = httpClientBuilder.interceptors;
            CollectionUtils.addAll(base.interceptors, arrayList);

            ArrayList arrayList2 = httpClientBuilder.networkInterceptors;
            CollectionUtils.addAll(base.networkInterceptors, arrayList2);
            httpClientBuilder.eventListenerFactory = base.eventListenerFactory;
            httpClientBuilder.proxy = base.proxy;
            httpClientBuilder.proxySelector = base.proxySelector;
            httpClientBuilder.proxyAuthenticator = base.proxyAuthenticator;
            httpClientBuilder.cookieJar = base.cookieJar;
            httpClientBuilder.cache = base.cache;
            httpClientBuilder.dns = base.dns;
            httpClientBuilder.followSslRedirects = base.followSslRedirects;
            httpClientBuilder.followRedirects = base.followRedirects;
            httpClientBuilder.retryOnConnectionFailure = base.retryOnConnectionFailure;
            httpClientBuilder.authenticator = base.authenticator;
            httpClientBuilder.sslSocketFactory = base.sslSocketFactory;
            httpClientBuilder.hostnameVerifier = base.hostnameVerifier;
            httpClientBuilder.certificateChainCleaner = base.certificateChainCleaner;
            httpClientBuilder.routeDatabase = base.routeDatabase;
            httpClientBuilder.x509TrustManager = base.x509TrustManager;
            httpClientBuilder.pingInterval = base.pingInterval;
            httpClientBuilder.certificatePinner = base.certificatePinner;
            httpClientBuilder.callTimeout = base.callTimeout;
            httpClientBuilder.connectTimeout = base.connectTimeout;
            httpClientBuilder.readTimeout = base.readTimeout;
            httpClientBuilder.writeTimeout = base.writeTimeout;
            httpClientBuilder.minWebSocketMessageSize = base.minWebSocketMessageSize;
            httpClientBuilder.protocols = base.protocols;
            httpClientBuilder.cachedClient = base.cachedClient;

            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            Checks.checkNotNullParameter("unit", timeUnit);
            httpClientBuilder.connectTimeout = TimeUtils.toTimeoutMillis(j, timeUnit);
            httpClientBuilder.readTimeout = TimeUtils.toTimeoutMillis(j2, timeUnit);
            httpClientBuilder.writeTimeout = TimeUtils.toTimeoutMillis(j3, timeUnit);

            Object object2 = NetUtils.DNS;
            if (!Checks.areEqual(object2, httpClientBuilder.dns)) {
                httpClientBuilder.cachedClient = null;
            }
            httpClientBuilder.dns = NetUtils.DNS;
            if (z) {
                arrayList.add(RangeInterceptor.INSTANCE);
            } else if (z2) {
                arrayList.add(LiveBypassInterceptor.INSTANCE);

                // live streams get a pool that keeps no idle connections
                httpClientBuilder.connectionPool =
                        new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS);
            }
            CallFactory callFactory = new CallFactory(httpClientBuilder);
            object = concurrentHashMap.putIfAbsent(clientKey, callFactory);
            if (object == null) {
                object = callFactory;
            }
        }
        return (CallFactory) object;
    }

    public static boolean isHttps(String str) {
        Checks.checkNotNullParameter("baseUrl", str);
        return StringExtKt.startsWith(StringExtKt.trim(str).toString(), "https://", true);
    }
}
