/*
 * Strips range and caching from requests for live streams: a URL whose lowercased form contains
 * "/live/", "camera.flv" or "live.flv" is rebuilt without a Range header and with headers asking
 * for no cache and a closed connection, while other requests pass through unchanged.
 */
package app.proxy;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import java.io.IOException;

import okhttp3.Interceptor.Chain;

import java.util.Locale;

public final class LiveBypassInterceptor implements Interceptor {

    public static final LiveBypassInterceptor INSTANCE = new LiveBypassInterceptor();

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request httpRequest = chain.request();
        HttpUrl url = httpRequest.url();
        // Locale.ROOT keeps the lowercasing independent of the device locale, so "/LIVE/" also
        // matches.
        String lowerCase = url.toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (StringsKt.contains(lowerCase, "/live/", false) ||
                StringsKt.contains(lowerCase, "camera.flv", false) ||
                StringsKt.contains(lowerCase, "live.flv", false)) {
            Request.Builder newBuilder = httpRequest.newBuilder();
            newBuilder.removeHeader("Range");
            newBuilder.header("Accept", "*/*");
            newBuilder.header("Connection", "close");
            newBuilder.header("Cache-Control", "no-cache, no-store");
            newBuilder.header("Pragma", "no-cache");
            return chain.proceed(newBuilder.build());
        } else {
            return chain.proceed(httpRequest);
        }
    }
}
