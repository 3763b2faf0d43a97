/*
 * Checks whether a video stream endpoint returns media that can be played directly, and reports
 * the findings as JSON. buildStreamUrl assembles the request URL from the base URL, path, key,
 * optional auth and optional quality. probe sends a ranged GET for the first 64 bytes through one
 * of two shared OkHttp clients, then combines status, headers and leading bytes into a playable
 * verdict. maskAuth hides the auth value in every reported URL, while previewText and toHex turn
 * the leading bytes into readable text and hex. A request failure comes back as a JSON object with
 * an error field and playable false, not as an exception.
 */
package app.videoapi;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.proxy.HttpClients;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频播放兼容性检测工具。
 * <p>
 * 仅使用显式传入的 {@code baseUrl/auth/key/videoPath}。
 * </p>
 */
public abstract class VideoProbe {

    /**
     * Both clients are built once and shared by all calls; probe uses this one unless
     * HttpClients.isHttps reports the base URL as HTTPS, in which case it uses httpsClient.
     */
    public static final OkHttpClient httpClient = HttpClients.clientFor("http://127.0.0.1", 3000L, 5000L, 3000L, false, false);

    public static final OkHttpClient httpsClient = HttpClients.clientFor("https://127.0.0.1", 3000L, 5000L, 3000L, false, false);

    public static final List<String> STREAM_PATHS = CollectionsKt.listOf(new String[]{"/api/videoStream", "/api/videoPlay"});

    private static final String QUALITY_ORIGIN = "origin";

    /**
     * 固定两个线程的线程池。
     */
    public static final ExecutorService EXEC = Executors.newFixedThreadPool(2);

    /**
     * 构建视频流 URL。
     *
     * @param baseUrl   基础 URL（如 {@code http://192.168.1.100:3000}）
     * @param auth      认证 Token，为空白时不附加
     * @param videoPath 视频接口路径
     * @param key       key 参数
     * @param quality   期望画质，为空或为 origin 时不附加
     *
     * @return 完整的视频流 URL，无法解析时返回空串
     *
     */
    public static String buildStreamUrl(String baseUrl, String auth, String videoPath, String key, String quality) {
        HttpUrl httpUrl = HttpUrl.parse(baseUrl.concat(videoPath));
        if (httpUrl == null) {
            return "";
        }

        HttpUrl.Builder builder = httpUrl.newBuilder();
        // key is always the first query parameter, and parameters keep the order they are added,
        // e.g. ?key=k&auth=t&quality=720p.
        builder.addQueryParameter("key", key);

        String effectiveAuth = auth;
        // Blank auth, meaning empty or only whitespace, is left out; otherwise its trimmed value
        // is sent.
        if (!StringsKt.isBlank(effectiveAuth)) {
            builder.addQueryParameter("auth", StringsKt.trim(effectiveAuth).toString());
        }
        String effectiveQuality = StringsKt.trim(quality).toString();
        // An empty quality after trimming, or "origin" in any letter case, adds no quality
        // parameter, so " Origin " and "" give the same URL.
        if (!(effectiveQuality.length() > 0) || StringsKt.equals(effectiveQuality, QUALITY_ORIGIN, true)) {
            return builder.build().toString();
        }
        builder.addQueryParameter("quality", effectiveQuality);
        return builder.build().toString();
    }

    /**
     * 请求视频流路径的前 64 字节，判断其是否可直接播放。
     *
     * @param baseUrl   基础 URL
     * @param auth      认证 Token
     * @param videoPath 视频接口路径
     * @param key       key 参数
     *
     * @return 检测结果 JSON；请求失败时含 {@code error} 字段
     *
     * @throws JSONException JSON 序列化异常
     */
    public static JSONObject probe(String baseUrl, String auth, String videoPath, String key) throws JSONException {
        // probe passes an empty quality, so the probed URL carries only key and, when set, auth.
        String url = buildStreamUrl(baseUrl, auth, videoPath, key, "");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // Only the first 64 bytes are requested, which is enough for the signature check and the
        // preview.
        requestBuilder.header("Range", "bytes=0-63");
        requestBuilder.get();
        Request request = requestBuilder.build();
        try {
            OkHttpClient callFactory = HttpClients.isHttps(baseUrl) ? httpsClient : httpClient;
            Response response = callFactory.newCall(request).execute();
            JSONObject result;
            try {
                ResponseBody body = response.body();
                // At most 64 bytes are read, also from a server that ignores Range and sends all.
                byte[] bytesRead = body != null ? response.peekBody(64).bytes() : new byte[0];
                String rawContentType = response.header("Content-Type");
                String contentType = rawContentType != null ? rawContentType : "";
                String preview = previewText(bytesRead);
                // JSON is assumed when Content-Type mentions json in any case, or when the trimmed
                // preview starts with an object or array bracket.
                boolean looksLikeJson = StringsKt.contains(contentType, "json", true)
                        || StringsKt.startsWith(StringsKt.trim(preview).toString(), "{", false)
                        || StringsKt.startsWith(StringsKt.trim(preview).toString(), "[", false);
                // MP4 files carry the box type ftyp in bytes 4 to 7, after a four-byte size, so at
                // least eight bytes are needed for this check.
                boolean isLooksLikeMp4Signature = bytesRead.length >= 8
                        && bytesRead[4] == 'f' && bytesRead[5] == 't' && bytesRead[6] == 'y' && bytesRead[7] == 'p' ? true : false;
                boolean successful = response.isSuccessful();
                int httpCode = response.code();
                // Playable needs a 2xx or 206 status and a non-empty body, then a non-JSON answer
                // whose Content-Type mentions video or whose bytes hold ftyp; e.g. 206 with
                // application/octet-stream and ftyp gives true, 200 with application/json gives
                // false, and 404 gives false.
                boolean playable = !successful && httpCode != 206 || bytesRead.length == 0 ? false : (!looksLikeJson && (StringsKt.contains(contentType, "video", true) || isLooksLikeMp4Signature)) ? true : false;
                String maskedUrl = maskAuth(url);
                JSONObject base = new JSONObject().put("path", videoPath).put("url", maskedUrl).put("httpCode", httpCode).put("contentType", contentType);
                // Absent headers are reported as empty strings, so every key is present in a
                // successful result.
                String contentLength = response.header("Content-Length");
                if (contentLength == null) {
                    contentLength = "";
                }
                JSONObject withLength = base.put("contentLength", contentLength);
                String acceptRanges = response.header("Accept-Ranges");
                if (acceptRanges == null) {
                    acceptRanges = "";
                }
                JSONObject withRanges = withLength.put("acceptRanges", acceptRanges);
                String contentRange = response.header("Content-Range");
                if (contentRange == null) {
                    contentRange = "";
                }
                // bytesRead counts the peeked bytes, at most 64, while magicHex covers only the
                // first 16 of them.
                result = withRanges.put("contentRange", contentRange).put("bytesRead", bytesRead.length).put("magicHex", toHex(bytesRead)).put("looksLikeMp4", isLooksLikeMp4Signature).put("playable", playable).put("preview", preview);
            } catch (Throwable failure) {
                // 关闭应答后原样抛出
                CloseableKt.closeFinally(response, failure);
                throw failure;
            }
            // The response is closed on both the normal and the failing path before the result
            // leaves.
            CloseableKt.closeFinally(response, null);
            return result;
        } catch (Exception e) {
            // Any Exception from the call, the read or the JSON building becomes this result, with
            // the auth still masked; the message falls back to a fixed text when the exception has
            // none.
            JSONObject error = new JSONObject().put("path", videoPath).put("url", maskAuth(url)).put("playable", false);
            String message = e.getMessage();
            return error.put("error", message != null ? message : "请求失败");
        }
    }

    /**
     * 将 URL 中的认证参数脱敏展示。
     *
     * @param url 原始 URL
     *
     * @return 脱敏后的 URL
     *
     */

    public static String maskAuth(String url) {
        // Every auth parameter after ? or & is masked and its "auth=" prefix kept, so
        // "?key=k&auth=abc" becomes "?key=k&auth=***"; a value ends at the next &.
        Pattern pattern = Pattern.compile("([?&]auth=)[^&]*");
        Matcher matcher = pattern.matcher(url);
        String replaceFirstRepl = matcher.replaceAll("$1***");
        return replaceFirstRepl;
    }

    /**
     * 将应答体转为可读预览文本，超过 160 个字符时截断。
     *
     * @param bytes 应答体字节
     *
     * @return 预览文本，解码失败时为空串
     *
     */

    public static String previewText(byte[] bytes) {
        if (bytes.length == 0) {
            return "";
        }
        Object decoded;
        try {
            decoded = new String(bytes, Charsets.UTF_8);
        } catch (Throwable th) {
            decoded = ResultKt.createFailure(th);
        }
        Object obj = decoded;
        // If decoding threw, the captured failure turns into an empty preview.
        if (obj instanceof Result.Failure) {
            obj = "";
        }
        String string = (String) obj;
        String trim = StringsKt.trim(string).toString();
        // Text is trimmed before the length check, so a 200-character text becomes its first 160
        // characters plus an ellipsis, 161 in all.
        return trim.length() <= 160 ? trim : StringsKt.take(trim, 160) + "\u2026";
    }

    /**
     * 将字节数组的前 16 个字节转为十六进制小写串。
     *
     * @param bytes 字节数组
     *
     * @return 十六进制文本
     *
     */

    public static String toHex(byte[] bytes) {
        // Only the first 16 bytes are shown; %02x on a Byte prints negative values in unsigned
        // form, so -1 gives ff, and the bytes 00 00 00 20 followed by ftyp give 0000002066747970.
        int minLength = Math.min(bytes.length, 16);
        StringBuilder sb = new StringBuilder(minLength * 2);
        for (int i = 0; i < minLength; i++) {
            sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(bytes[i])}, 1)));
        }
        String hex = sb.toString();
        return hex;
    }
}
