package app.proxy;

import text.StringExtKt;

import jvm.Checks;

import http.HttpRequest;
import http.HttpResponse;
import http.HttpUrl;
import http.Interceptor;
import http.RequestBuilder;

import chain.Chain;

import java.util.Locale;

public final class LiveBypassInterceptor implements Interceptor {

    public static final LiveBypassInterceptor INSTANCE = new LiveBypassInterceptor();

    @Override
    public final HttpResponse intercept(Chain chain) {
        HttpRequest httpRequest = chain.request;
        HttpUrl url = httpRequest.url;
        String lowerCase = url.toUrlString().toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerCase);
        if (StringExtKt.contains(lowerCase, "/live/", false) ||
                StringExtKt.contains(lowerCase, "camera.flv", false) ||
                StringExtKt.contains(lowerCase, "live.flv", false)) {
            RequestBuilder newBuilder = httpRequest.newBuilder();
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
