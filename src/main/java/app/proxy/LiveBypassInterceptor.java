package app.proxy;

import text.StringExtKt;

import jvm.Checks;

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
        String lowerCase = url.toString().toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerCase);
        if (StringExtKt.contains(lowerCase, "/live/", false) ||
                StringExtKt.contains(lowerCase, "camera.flv", false) ||
                StringExtKt.contains(lowerCase, "live.flv", false)) {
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
