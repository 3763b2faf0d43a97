/*
 * Routes a WebView's resource requests through a fixed order of handlers: an optional external
 * interceptor, bundled assets under /assets/, the video API endpoints, live FLV streams, and
 * finally a plain WebViewClient. Video and live requests are re-issued with OkHttp by proxyVideo,
 * which filters headers, settles the MIME type and adds CORS so the page can play them.
 * resolveProxyUrl, streamUrl and headUnitUrl turn requests aimed at the diplus.proxy host into
 * real URLs built from the configuration. That configuration is fetched from configProvider on
 * every use, so a changed baseUrl or auth applies to the next request. The navigation callbacks
 * share the fallbackLoaded flag to swap in fallbackPageUrl when the main frame fails.
 */
package app.webview.proxy;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import androidx.webkit.WebViewAssetLoader;

import app.proxy.HttpClients;

import app.videoapi.VideoApiClient;

import app.bridge.BridgeCallable;
import app.bridge.ProxyRequestHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * 動画・ライブ配信のプロキシと assets 配信を行う WebViewClient。
 */
public final class VideoProxyWebViewClient extends WebViewClient {

    /**
     * Returns the current VideoApiClient; it is invoked and cast at each use, so baseUrl and auth
     * are never cached in this class.
     */
    public final Function0 configProvider;
    public final String fallbackPageUrl;
    /**
     * Optional; a null value simply skips the notification after the base handling.
     */
    public final Function0 onPageFinishedCallback;
    /**
     * Optional; when null, onRenderProcessGone reports the renderer crash as unhandled.
     */
    public final Function0 onRenderGoneCallback;
    /**
     * Last resort for shouldInterceptRequest; the default implementation returns null, so the
     * WebView loads such requests itself.
     */
    public final WebViewClient delegate;
    /**
     * Consulted first for every request; a null result lets the built-in routing continue.
     */
    public final Function1 requestInterceptor;
    /**
     * Serves files from the APK assets for URLs whose path starts with /assets/ on the loader's
     * default domain; anything else yields null.
     */
    public final WebViewAssetLoader assetLoader;

    /**
     * Non-live pair, chosen by the target's scheme; the live pair below is built with larger
     * numeric arguments (for example 300000 against 120000) and two extra flags.
     */
    public final OkHttpClient httpClient;
    public final OkHttpClient httpsClient;
    /** ライブ配信用のクライアント。 */
    public final OkHttpClient httpVideoClient;
    public final OkHttpClient httpsVideoClient;

    /**
     * Set when the fallback page is requested and cleared on every page start, so one main-frame
     * failure triggers at most one fallback load.
     */
    public boolean fallbackLoaded;

    public VideoProxyWebViewClient(
            Context context,
            BridgeCallable configProvider,
            String fallbackPageUrl,
            BridgeCallable onPageFinishedCallback,
            BridgeCallable onRenderGoneCallback,
            ProxyRequestHandler requestInterceptor) {
        super();
        this.configProvider = configProvider;
        this.fallbackPageUrl = fallbackPageUrl;
        this.onPageFinishedCallback = onPageFinishedCallback;
        this.onRenderGoneCallback = onRenderGoneCallback;
        this.delegate = new WebViewClient();
        this.requestInterceptor = requestInterceptor;

        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context)).build();

        httpClient = HttpClients.cachingClientFor("http://127.0.0.1", 10000L, 120000L, 30000L);
        httpsClient = HttpClients.cachingClientFor("https://127.0.0.1", 10000L, 120000L, 30000L);
        httpVideoClient = HttpClients.clientFor("http://127.0.0.1", 15000L, 300000L, 45000L, false, true);
        httpsVideoClient = HttpClients.clientFor("https://127.0.0.1", 20000L, 300000L, 45000L, false, true);
    }

    /**
     * CORS preflight (OPTIONS) に対する空の 200 レスポンスを返す。
     */
    public static WebResourceResponse corsPreflightResponse() {
        // Allows any origin to send GET, HEAD and OPTIONS with any header, and lets the browser
        // cache this answer for 86400 seconds (one day).
        Map<String, String> headers = MapsKt.mapOf(
                new Pair<>("Access-Control-Allow-Origin", "*"),
                new Pair<>("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS"),
                new Pair<>("Access-Control-Allow-Headers", "*"),
                new Pair<>("Access-Control-Max-Age", "86400"));
        return new WebResourceResponse(
                "text/plain", "utf-8",
                200, "OK",
                headers,
                new ByteArrayInputStream(new byte[0]));
    }

    public static WebResourceResponse errorResponse(int code, String message) {
        // The message serves as both body and reason phrase: errorResponse(502, "bad video url")
        // gives status 502, reason "bad video url" and that text as the body. The CORS header lets
        // page scripts read the failure.
        byte[] payload = message.getBytes(Charsets.UTF_8);
        Map<String, String> headers = MapsKt.mapOf(
                new Pair<>("Access-Control-Allow-Origin", "*"));
        return new WebResourceResponse(
                "text/plain", "utf-8",
                code, message,
                headers,
                new ByteArrayInputStream(payload));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleared before each navigation so a later main-frame error can trigger the fallback
        // again.
        fallbackLoaded = false;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (onPageFinishedCallback != null) {
            onPageFinishedCallback.invoke();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures count, and only when a non-blank fallback URL exists and has
        // not been requested since the last page start.
        if (request.isForMainFrame() && !StringsKt.isBlank(fallbackPageUrl) && !fallbackLoaded) {
            Uri u = request.getUrl();
            String urlStr = u != null ? u.toString() : "";
            // Skips the fallback when the fallback page itself failed; its own page start clears
            // the flag, so this URL check is what stops it reloading itself.
            if (!urlStr.equals(fallbackPageUrl)) {
                fallbackLoaded = true;
                view.loadUrl(fallbackPageUrl);
                return;
            }
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        VideoApiClient config = (VideoApiClient) configProvider.invoke();

        HttpUrl baseUrl = HttpUrl.parse(config.baseUrl);
        String targetHost = baseUrl != null ? baseUrl.host() : null;
        // A null error URL leaves sslErrorHost null, which never equals a non-null targetHost.
        String sslErrorHost = error.getUrl() != null ? Uri.parse(error.getUrl()).getHost() : null;

        // targetHost が正常値で、かつ SSL エラーが発生したホストと一致する場合のみプロシード
        if (targetHost != null && !StringsKt.isBlank(targetHost) && StringsKt.equals(sslErrorHost, targetHost, true)) {
            handler.proceed();
        } else {
            // The default implementation cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true marks the renderer crash as handled; returning false lets the system end
        // the app process.
        if (onRenderGoneCallback != null) {
            onRenderGoneCallback.invoke();
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // 外部のリクエストハンドラを優先
        if (requestInterceptor != null) {
            WebResourceResponse resp = (WebResourceResponse) requestInterceptor.invoke(request);
            if (resp != null) return resp;
        }

        // assets のパスにマッチすれば assets から応答する
        WebResourceResponse assetResponse = assetLoader.shouldInterceptRequest(request.getUrl());
        if (assetResponse != null) {
            return assetResponse;
        }

        // 動画 API: OPTIONS には preflight 応答を返し、GET / HEAD は中継する
        String method = request.getMethod().toUpperCase(java.util.Locale.ROOT);
        Uri videoUriForPreflight = request.getUrl();
        String videoPath = videoUriForPreflight.getEncodedPath();
        if (videoPath != null
                && (StringsKt.contains(videoPath, "/api/videoStream", false)
                        || StringsKt.contains(videoPath, "/api/videoPlay", false)
                        || StringsKt.contains(videoPath, "/api/videoInfo", false))) {
            // Methods other than OPTIONS, GET and HEAD fall through to the live check and then the
            // delegate.
            if (method.equals("OPTIONS")) {
                return corsPreflightResponse();
            }
            if (method.equals("GET") || method.equals("HEAD")) {
                // 設定の baseUrl と同一オリジンのリクエストは中継しない
                boolean inOrigin = false;
                // diplus.proxy requests are always proxied; for other hosts, a URL with the same
                // host and port as baseUrl is left to the WebView, and any other host goes to
                // resolveProxyUrl.
                if (!StringsKt.equals(videoUriForPreflight.getHost(), "diplus.proxy", true)) {
                    VideoApiClient cfg = (VideoApiClient) configProvider.invoke();
                    HttpUrl cfgUrl = HttpUrl.parse(cfg.baseUrl);
                    if (cfgUrl != null) {
                        HttpUrl reqUrl = HttpUrl.parse(videoUriForPreflight.toString());
                        inOrigin = reqUrl != null && isSameOrigin(reqUrl, cfgUrl);
                    }
                }
                if (!inOrigin) {
                    if (StringsKt.contains(videoPath, "/api/videoStream", false)
                            || StringsKt.contains(videoPath, "/api/videoPlay", false)) {
                        // proxyVideo answers a null target with a 502 and never returns null, so a
                        // non-diplus host outside the base origin gets "bad video url" here
                        // instead of reaching the delegate.
                        WebResourceResponse r = proxyVideo(request,
                                resolveProxyUrl(videoUriForPreflight, key -> streamUrl(videoUriForPreflight, (String) key)),
                                true, false);
                        if (r != null) return r;
                    } else if (StringsKt.contains(videoPath, "/api/videoInfo", false)) {
                        // headUnitUrl ignores the key, so the key only has to be present; the
                        // upstream path and query are the request's own, and range handling is
                        // off.
                        WebResourceResponse r = proxyVideo(request,
                                resolveProxyUrl(videoUriForPreflight, key -> headUnitUrl(videoUriForPreflight)),
                                false, false);
                        if (r != null) return r;
                    }
                }
            }
        }

        // ライブ配信（/live/・camera.flv・live.flv）を設定のサーバーへ中継する
        {
            Uri liveUri = request.getUrl();
            String livePath = liveUri.getEncodedPath();
            // Lower-cased so "Camera.FLV" matches; only the path is tested, so a query does not
            // interfere. /x/live/ and /cam/live.flv match, /live without its trailing slash does
            // not.
            String lpath = (livePath != null ? livePath : "").toLowerCase(java.util.Locale.ROOT);
            if (lpath.endsWith("/live/")
                    || lpath.endsWith("camera.flv")
                    || lpath.endsWith("live.flv")) {
                String liveMethod = request.getMethod().toUpperCase(java.util.Locale.ROOT);
                if (liveMethod.equals("OPTIONS")) {
                    return corsPreflightResponse();
                }
                if (liveMethod.equals("GET") || liveMethod.equals("HEAD")) {
                    VideoApiClient cfg = (VideoApiClient) configProvider.invoke();
                    String targetUrl = null;
                    HttpUrl liveBaseUrl = HttpUrl.parse(cfg.baseUrl);
                    if (liveBaseUrl != null) {
                        // For diplus.proxy, the request's path and query are moved onto baseUrl,
                        // the same way headUnitUrl builds its URL.
                        if (StringsKt.equals(liveUri.getHost(), "diplus.proxy", true)) {
                            String encodedPath = liveUri.getEncodedPath();
                            if (encodedPath != null && !StringsKt.isBlank(encodedPath)) {
                                HttpUrl.Builder b = liveBaseUrl.newBuilder();
                                b.encodedPath(encodedPath);
                                // Uri returns decoded unique names and every value per name, and
                                // addQueryParameter re-encodes them, so repeated parameters are
                                // all carried over.
                                for (String encodedName : liveUri.getQueryParameterNames()) {
                                    for (String encodedValue : liveUri.getQueryParameters(encodedName)) {
                                        b.addQueryParameter(encodedName, encodedValue);
                                    }
                                }
                                // auth is appended only when configured (non-blank after trim) and
                                // the request has no non-blank auth of its own: cfg.auth " abc "
                                // on /live/?ch=1 gives base/live/?ch=1&auth=abc.
                                String auth = StringsKt.trim(cfg.auth).toString();
                                if (auth.length() > 0) {
                                    String queryAuth = liveUri.getQueryParameter("auth");
                                    if (queryAuth == null || StringsKt.isBlank(queryAuth)) {
                                        b.addQueryParameter("auth", auth);
                                    }
                                }
                                targetUrl = b.build().toString();
                            }
                        } else {
                            // Unlike the video API, a same-origin live URL is proxied unchanged,
                            // while a live URL on any other host is left to the delegate.
                            HttpUrl reqUrl = HttpUrl.parse(liveUri.toString());
                            if (reqUrl != null && isSameOrigin(reqUrl, liveBaseUrl)) {
                                targetUrl = liveUri.toString();
                            }
                        }
                    }
                    if (targetUrl != null) {
                        // isLive selects the live clients and makes a non-video content type
                        // report as video/x-flv.
                        WebResourceResponse r = proxyVideo(request, targetUrl, false, true);
                        if (r != null) return r;
                    }
                }
            }
        }

        // いずれにも当たらなければ既定の WebViewClient に任せる
        return delegate.shouldInterceptRequest(view, request);
    }

    /**
     * 上流へリクエストを中継し、動画向けのヘッダーを付けたレスポンスを返す。
     */
    public WebResourceResponse proxyVideo(WebResourceRequest sourceRequest, String targetUrl, boolean allowRange,
            boolean isLive) {
        // A null or blank target means resolution failed; it becomes a 502 with no network call.
        if (targetUrl == null || StringsKt.isBlank(targetUrl)) {
            return errorResponse(502, "bad video url");
        }
        Request.Builder builder = new Request.Builder();
        builder.url(targetUrl);
        // A null body is what OkHttp requires for GET and HEAD, the only methods the callers pass
        // here.
        builder.method(
                sourceRequest.getMethod().toUpperCase(java.util.Locale.ROOT),
                null);

        Map<String, String> sourceHeaders = sourceRequest.getRequestHeaders();
        // Only range, conditional, Accept and User-Agent headers reach upstream; cookies, Referer
        // and Origin are dropped. A null name or value throws here, before the try, so it does not
        // become a 503.
        for (Map.Entry<String, String> entry : sourceHeaders.entrySet()) {
            String entryKey = entry.getKey();
            String entryValue = entry.getValue();
            String n = Objects.requireNonNull(entryKey).toLowerCase(java.util.Locale.ROOT);
            switch (n) {
                case "range":
                case "if-range":
                case "accept":
                case "user-agent":
                case "if-none-match":
                case "if-modified-since":
                    builder.header(entryKey, Objects.requireNonNull(entryValue));
                    break;
                default:
                    break;
            }
        }

        Request request = builder.build();
        try {
            // ライブ配信はライブ用のクライアントを使用
            OkHttpClient client;
            // Live streams use the video clients, everything else the non-live clients; in both
            // pairs the scheme of targetUrl picks the member.
            if (isLive && HttpClients.isHttps(targetUrl)) {
                client = httpsVideoClient;
            } else if (isLive) {
                client = httpVideoClient;
            } else if (HttpClients.isHttps(targetUrl)) {
                client = httpsClient;
            } else {
                client = httpClient;
            }
            Response response = client.newCall(request).execute();
            // Any non-2xx status becomes a text error carrying the upstream code, e.g. 404 gives
            // errorResponse(404, "video upstream error"); the response is closed first to release
            // its connection.
            if (!response.isSuccessful()) {
                int code = response.code();
                if (code != 206) {
                    response.close();
                    return errorResponse(code, "video upstream error");
                }
            }
            ResponseBody body = response.body();
            if (body == null) {
                response.close();
                return errorResponse(502, "empty video body");
            }

            MediaType mediaType = body.contentType();
            String contentType = mediaType != null ? mediaType.toString() : null;
            String contentTypeString = contentType != null ? contentType : "";
            String mime;
            // Parameters are stripped from the type: "video/mp4; codecs=avc1" becomes "video/mp4",
            // and a missing type becomes "".
            mime = StringsKt.trim(StringsKt.substringBefore(contentTypeString, ";", contentTypeString)).toString();
            // A non-video type is replaced: live always gets video/x-flv, range routes guess from
            // the URL suffix, and the videoInfo route keeps its type, with blank turned into
            // application/octet-stream.
            if (!StringsKt.startsWith(mime, "video/", false)) {
                if (isLive) {
                    mime = "video/x-flv";
                } else if (allowRange) {
                    // The suffix test sees the whole URL, so ".../a.mkv" gives video/x-matroska
                    // but ".../a.mkv?t=1" falls back to video/mp4.
                    String lower = targetUrl.toLowerCase(java.util.Locale.ROOT);
                    if (!StringsKt.endsWith(lower, ".webm", false)) {
                        if (StringsKt.endsWith(lower, ".mkv", false)) {
                            mime = "video/x-matroska";
                        } else if (StringsKt.endsWith(lower, ".mov", false)) {
                            mime = "video/quicktime";
                        } else {
                            mime = "video/mp4";
                        }
                    } else {
                        mime = "video/webm";
                    }
                } else if (StringsKt.isBlank(mime)
                        || mime.equals("application/octet-stream")) {
                    mime = "application/octet-stream";
                }
            }

            String charset;
            // "text/plain; charset=utf-8" gives "utf-8"; without a charset parameter the value is
            // null.
            String charsetValue = StringsKt.substringAfter(contentTypeString, "charset=", "");
            String csTmp = StringsKt.trim(StringsKt.substringBefore(charsetValue, ";", charsetValue)).toString();
            charset = StringsKt.isBlank(csTmp) ? null : csTmp;

            Map<String, String> responseHeaders = new LinkedHashMap<>();
            // Only headers a player needs for length, ranges and caching are copied, under the
            // upstream spelling; when a name repeats, the last value wins.
            for (Pair<? extends String, ? extends String> entry : response.headers()) {
                String headerName = entry.getFirst();
                String headerValue = entry.getSecond();
                String hl = headerName.toLowerCase(java.util.Locale.ROOT);
                switch (hl) {
                    case "content-type":
                    case "content-length":
                    case "content-range":
                    case "accept-ranges":
                    case "etag":
                    case "last-modified":
                    case "cache-control":
                        responseHeaders.put(headerName, headerValue);
                        break;
                    default:
                        break;
                }
            }

            // These key checks are case-sensitive, so an upstream "content-type" does not count
            // and a second "Content-Type" entry is added beside it.
            if (!responseHeaders.containsKey("Content-Type")) {
                responseHeaders.put("Content-Type", mime);
            }
            if (!responseHeaders.containsKey("Accept-Ranges")
                    && StringsKt.startsWith(mime, "video/", false)) {
                responseHeaders.put("Accept-Ranges", "bytes");
            }
            // 任意オリジンからの再生向けの CORS ヘッダー
            if (!isLive && !allowRange && !StringsKt.startsWith(mime, "video/", false)) {
                // 動画以外の通常リクエストには CORS ヘッダーを付けない
            } else {
                // CORS headers go on live streams, range routes and any video MIME, so a videoInfo
                // reply with a JSON type gets none; Expose-Headers lets scripts read length and
                // range of partial replies.
                responseHeaders.put("Access-Control-Allow-Origin", "*");
                responseHeaders.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
                responseHeaders.put("Access-Control-Expose-Headers", "Content-Length, Content-Range, Content-Type, Accept-Ranges");
            }

            int rCode = response.code();
            String msg = response.message();
            String reason;
            // Upstream replies can carry an empty message (HTTP/2 has none), so a reason is
            // supplied: "Partial Content" for 206, otherwise "OK".
            if (StringsKt.isBlank(msg)) {
                reason = rCode == 200 ? "OK" : (rCode == 206 ? "Partial Content" : "OK");
            } else {
                reason = msg;
            }

            // HEAD リクエストではボディを閉じて空のストリームを返す
            InputStream stream;
            // The source method is compared, not the normalised one, with case ignored, so "head"
            // also gets an empty stream while keeping upstream headers such as Content-Length.
            boolean isHead = StringsKt.equals(sourceRequest.getMethod(), "HEAD", true);
            if (isHead) {
                body.close();
                stream = new ByteArrayInputStream(new byte[0]);
            } else {
                // The open body stream is handed to the returned response without closing it; the
                // connection is released when the WebView finishes reading or closes it.
                stream = body.byteStream();
            }

            return new WebResourceResponse(
                    mime,
                    charset,
                    rCode,
                    reason,
                    responseHeaders,
                    stream);
        } catch (Exception ignored) {
            // Network failures, timeouts and exceptions while building the response all end here
            // as a 503.
            return errorResponse(503, "video proxy failed");
        }
    }

    /** The head unit's stream URL for a diplus.proxy stream/play key, with the request's quality. */
    public String streamUrl(Uri videoUri, String key) {
        // A missing quality parameter is passed as "", leaving the choice to
        // VideoApiClient.streamUrlFor.
        String quality = videoUri.getQueryParameter("quality");
        return VideoApiClient.streamUrlFor((VideoApiClient) configProvider.invoke(), key, quality != null ? quality : "");
    }

    /** The head unit's URL for a diplus.proxy request: baseUrl + path + query, plus auth when configured and absent. */
    public String headUnitUrl(Uri videoUri) {
        VideoApiClient cfg = (VideoApiClient) configProvider.invoke();
        HttpUrl base = HttpUrl.parse(cfg.baseUrl);
        // An unparsable baseUrl yields "", which resolveProxyUrl treats as unresolved.
        if (base == null) return "";
        // The path is copied still encoded; names and values are decoded by Uri and re-encoded by
        // addQueryParameter.
        HttpUrl.Builder b = base.newBuilder().encodedPath(videoUri.getEncodedPath());
        for (String name : videoUri.getQueryParameterNames()) {
            for (String value : videoUri.getQueryParameters(name)) b.addQueryParameter(name, value);
        }
        String auth = StringsKt.trim(cfg.auth).toString();
        String queryAuth = videoUri.getQueryParameter("auth");
        // Mirrors the live rule: trimmed cfg.auth is added only when non-empty and the request has
        // no non-blank auth.
        if (auth.length() > 0 && (queryAuth == null || StringsKt.isBlank(queryAuth))) b.addQueryParameter("auth", auth);
        return b.build().toString();
    }

    /**
     * videoUri と baseUrl のホスト（大小区別なし）とポートが一致するか判定する。
     */
    public static boolean isSameOrigin(HttpUrl videoUri, HttpUrl baseUrl) {
        return videoUri.host().equalsIgnoreCase(baseUrl.host())
                && videoUri.port() == baseUrl.port();
    }

    /**
     * /api/videoStream・/api/videoPlay・/api/videoInfo の中継先を解決する。
     * diplus.proxy ホストなら key から URL を解決し、それ以外は baseUrl と同一オリジンの場合のみそのまま返す。
     */
    public String resolveProxyUrl(Uri videoUri, Function1 resolveKey) {
        VideoApiClient config = (VideoApiClient) configProvider.invoke();

        String videoHost = videoUri.getHost();

        if (StringsKt.equals(videoHost, "diplus.proxy", true)) {
            // A diplus.proxy URL must carry a non-blank key query value, otherwise there is
            // nothing to resolve.
            String key = videoUri.getQueryParameter("key");
            if (key == null || StringsKt.isBlank(key)) {
                return null;
            }
            String videoUrl = (String) resolveKey.invoke(key);
            // A blank result from resolveKey, such as headUnitUrl's "", is turned into null so
            // proxyVideo answers 502.
            return !StringsKt.isBlank(videoUrl) ? videoUrl : null;
        }

        HttpUrl baseUrl = HttpUrl.parse(config.baseUrl);
        if (baseUrl == null) {
            return null;
        }
        HttpUrl videoUrl = HttpUrl.parse(videoUri.toString());
        if (videoUrl == null) {
            return null;
        }
        if (!isSameOrigin(videoUrl, baseUrl)) {
            return null;
        }
        // The original string is returned rather than the parsed HttpUrl, so the URL goes upstream
        // exactly as the page wrote it.
        return videoUri.toString();
    }
}
