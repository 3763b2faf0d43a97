/*
 * Talks to a device's HTTP API rooted at baseUrl. The requests it builds itself are GETs that
 * carry their parameters and auth in the query string, and failures become fallback values instead
 * of exceptions. Most endpoint methods go through call and post on the default client with
 * 5-second timeouts, while checkConnection uses a probe client whose timeouts are chosen from the
 * constructor flags. Batch lookups fan out over a four-thread pool with a latch and a bounded
 * wait. probeStreamPath tests candidate stream paths in parallel and stores the first playable one
 * in streamPath, which streamUrlFor then uses to build playback URLs.
 */
package app.videoapi;

import android.util.Base64;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.proxy.HttpClients;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoApiClient {

    /**
     * Trimmed and stripped of all trailing slashes, so endpoint paths that begin with '/' can be
     * appended directly.
     */
    public final String baseUrl;

    /**
     * Trimmed. When non-empty it is added as the auth query parameter, unless the caller's params
     * already contain auth.
     */
    public final String auth;
    public final OkHttpClient defaultClient;
    /**
     * Only checkConnection uses this client; its timeouts come from the constructor's mode flags.
     */
    public final OkHttpClient probeClient;
    /**
     * Runs the fan-out for resolveTemplates and getVideoInfos; probeStreamPath uses
     * VideoProbe.EXEC instead.
     */
    public final ExecutorService executor;

    /**
     * Volatile because probeStreamPath may change it on one thread while streamUrlFor reads it on
     * another.
     */
    public volatile String streamPath;

    /**
     * Creates both HTTP clients and the thread pool at once, so each instance holds pool threads
     * until shutdown is called.
     */
    public VideoApiClient(
        String baseUrl,
        String auth,
        boolean enableGpsTrackFeed,
        boolean fastProbe,
        int defaultsMask
    ) {
        // defaultsMask 中置位的参数取默认值
        if ((defaultsMask & 2) != 0) {
            // For example, a mask of 6 empties auth and turns off the GPS feed, while fastProbe
            // keeps the value passed in.
            auth = "";
        }
        if ((defaultsMask & 4) != 0) {
            enableGpsTrackFeed = false;
        }
        if ((defaultsMask & 8) != 0) {
            fastProbe = false;
        }
        String normalized = StringsKt.trim(baseUrl).toString();
        this.baseUrl = StringsKt.trimEnd(normalized, '/');
        this.auth = StringsKt.trim(auth).toString();
        this.defaultClient = HttpClients.clientFor(this.baseUrl, 5_000L, 5_000L, 5_000L, false, false);
        // gonc 隧道等远程地址使用更长的超时
        String lowerBase = this.baseUrl.toLowerCase(Locale.ROOT);
        boolean isGoncRemote = StringsKt.contains(lowerBase, "gonc", false)
            || (StringsKt.startsWith(lowerBase, "https://", false)
            && !StringsKt.contains(lowerBase, "", false)
            && !StringsKt.contains(lowerBase, "localhost", false));
        long[] timeouts;
        // The first matching flag wins: fastProbe beats enableGpsTrackFeed, which beats the remote
        // check. With fastProbe and the GPS feed both on, the short 1200/1500/2000 set is used.
        if (fastProbe) {
            timeouts = new long[] { 1_200L, 1_500L, 2_000L };
        } else if (enableGpsTrackFeed) {
            timeouts = new long[] { 8_000L, 8_000L, 8_000L };
        } else if (isGoncRemote) {
            timeouts = new long[] { 6_000L, 6_000L, 6_000L };
        } else {
            timeouts = new long[] { 1_200L, 1_200L, 1_200L };
        }
        this.probeClient = HttpClients.clientFor(
            this.baseUrl,
            timeouts[0],
            timeouts[1],
            timeouts[2],
            false,
            false
        );
        this.executor = Executors.newFixedThreadPool(4);
        this.streamPath = "/api/videoStream";
    }

    /**
     * Fills defaulted arguments from the bits of i3 before it delegates to post: bit 2 puts in an
     * empty parameter map and bit 4 the default client. getLiveCameras passes 6 to use both
     * defaults. Callers that pass only 4 must give non-null params, because post iterates them.
     */
    public static String call(
        VideoApiClient client,
        String path,
        Map<String, String> params,
        OkHttpClient httpClient,
        int i3
    ) {
        if ((i3 & 2) != 0) {
            params = MapsKt.emptyMap();
        }
        if ((i3 & 4) != 0) {
            httpClient = client.defaultClient;
        }
        return client.post(path, params, httpClient);
    }

    public static String fetchVideoInfo(VideoApiClient client, String key) throws JSONException {
        // Builds the /api/videoInfo request itself instead of going through post, because it needs
        // the raw bytes and the Content-Type header, not just the body text.
        Map<String, String> params = new LinkedHashMap<>(MapsKt.mapCapacity(1));
        MapsKt.putAll(params, new Pair[] { new Pair<>("key", key) });
        String authKey = "";
        boolean isAuth = "".length() == 0;
        String str = client.auth;
        if (isAuth) {
            authKey = str;
        }
        if (authKey.length() > 0) {
            params.put("auth", authKey);
        }
        HttpUrl parsed = HttpUrl.parse(client.baseUrl + "/api/videoInfo");
        FetchResult fetchResult = null;
        if (parsed != null) {
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            if (str.length() > 0 && !params.containsKey("auth")) {
                urlBuilder.addQueryParameter("auth", str);
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlBuilder.build());
            requestBuilder.get();
            Request request = requestBuilder.build();
            Object result;
            try {
                // closeFinally closes the response on both paths. Any exception becomes a
                // Result.Failure and then null, so a network error leaves fetchResult null.
                Response httpResponse = client.defaultClient.newCall(request).execute();
                try {
                    ResponseBody body = httpResponse.body();
                    // A response without a body counts as zero bytes.
                    byte[] bytes = body != null ? body.bytes() : new byte[0];
                    result = new FetchResult(
                        httpResponse.isSuccessful(),
                        bytes,
                        httpResponse.header("Content-Type")
                    );
                } catch (Throwable th3) {
                    CloseableKt.closeFinally(httpResponse, th3);
                    throw th3;
                }
                CloseableKt.closeFinally(httpResponse, null);
            } catch (Throwable th3) {
                result = ResultKt.createFailure(th3);
            }
            if (result instanceof Result.Failure) {
                result = null;
            }
            fetchResult = (FetchResult) result;
        }
        String str2 = "";
        // An unsuccessful status or a failed call leaves the result as an empty string.
        if (fetchResult != null && fetchResult.success) {
            String str4 = fetchResult.contentType;
            if (str4 == null) {
                str4 = str2;
            }
            if (StringsKt.contains(str4, "image/", false)) {
                // An image body is returned as a JSON object holding its bytes in Base64 with flag
                // 2, Android's NO_WRAP, so the encoded text has no line breaks.
                str2 = new JSONObject()
                    .put("thumbBase64", Base64.encodeToString(fetchResult.bytes, 2))
                    .toString();
            } else {
                String strTrim = StringsKt.trim(new String(fetchResult.bytes, Charsets.UTF_8)).toString();
                // Text that starts like JSON is passed through unchanged. Other non-empty text is
                // wrapped as is under thumbBase64, and empty text leaves the result empty.
                if (StringsKt.startsWith(strTrim, "{", false) || StringsKt.startsWith(strTrim, "[", false)) {
                    str2 = strTrim;
                } else if (strTrim.length() != 0) {
                    str2 = new JSONObject().put("thumbBase64", strTrim).toString();
                }
            }
        }
        return str2;
    }

    public final void shutdown() {
        // shutdownNow interrupts running lookups, and later submissions from the batch methods are
        // rejected by the executor.
        this.executor.shutdownNow();
    }

    public static String streamUrlFor(VideoApiClient client, String key, String quality) {
        String streamPath = client.streamPath;
        String videoStream = streamPath;
        // A blank streamPath falls back to the default stream endpoint.
        if (StringsKt.isBlank(streamPath)) {
            videoStream = "/api/videoStream";
        }
        String authKey = "";
        if ("".length() == 0) {
            authKey = client.auth;
        }
        return VideoProbe.buildStreamUrl(client.baseUrl, authKey, videoStream, key, quality);
    }

    public final JSONObject getVideoInfo(String key) throws JSONException {
        Object videoInfoJson;
        try {
            videoInfoJson = new JSONObject(fetchVideoInfo(this, key));
        } catch (Throwable th2) {
            videoInfoJson = ResultKt.createFailure(th2);
        }
        // Any failure gives an empty info object, including the empty string fetchVideoInfo
        // returns on error and a body that is a JSON array. Callers therefore always get the {key,
        // info} shape.
        JSONObject videoInfo = videoInfoJson instanceof Result.Failure ? new JSONObject() : (JSONObject) videoInfoJson;
        JSONObject jSONObject = new JSONObject().put("key", key).put("info", videoInfo);
        return jSONObject;
    }

    public final JSONObject postForJson(String str, Map<String, String> params) {
        Object jSONObjectT;
        String responseText = call(this, str, params, null, 4);
        if (responseText == null) {
            return null;
        }
        try {
            jSONObjectT = new JSONObject(responseText);
        } catch (Throwable th2) {
            jSONObjectT = ResultKt.createFailure(th2);
        }
        // Returns null on transport failure, on a non-2xx status, or when the body does not parse
        // as a JSON object.
        return (JSONObject) (jSONObjectT instanceof Result.Failure ? null : jSONObjectT);
    }

    public final String queryTextValue(String text) {
        Map<String, String> params = MapsKt.mapOf(new Pair<>("text", text));
        JSONObject jSONObjectPostForJson = postForJson("/api/getDiPars", params);
        if (jSONObjectPostForJson != null) {
            String valText = jSONObjectPostForJson.optString("val");
            if (valText != null) {
                // optString gives an empty string for a missing key. A missing val, an empty val
                // and a failed request all end as Unknown.
                if (valText.length() <= 0) {
                    valText = null;
                }
                if (valText != null) {
                    return valText;
                }
            }
        }
        return "Unknown";
    }

    public final String resolveTemplates(String templatesJson) throws InterruptedException, JSONException {
        Object jSONArrayT;
        try {
            jSONArrayT = new JSONArray(templatesJson);
        } catch (Throwable th2) {
            jSONArrayT = ResultKt.createFailure(th2);
        }
        JSONArray jSONArray = (JSONArray) (jSONArrayT instanceof Result.Failure ? null : jSONArrayT);
        if (jSONArray == null) {
            return "[]";
        }
        if (jSONArray.length() == 0) {
            return "[]";
        }
        // A single entry is looked up on the calling thread, with no pool or latch.
        if (jSONArray.length() == 1) {
            String string = jSONArray.getString(0);
            JSONArray jSONArrayPut = new JSONArray().put(queryTextValue(string));
            String string2 = jSONArrayPut.toString();
            return string2;
        }
        String[] resultStrings = new String[jSONArray.length()];
        CountDownLatch latch = new CountDownLatch(jSONArray.length());
        int i2 = 0;
        for (int length = jSONArray.length(); i2 < length; length = length) {
            String valText = jSONArray.optString(i2, "");
            // Each task gets its own index, so the results keep input order whatever order the
            // tasks finish in.
            this.executor.execute(new BatchLookupTask(resultStrings, i2, this, valText, latch, 2));
            i2++;
        }
        // await returns after 15 seconds even if lookups are still running. A slot still null at
        // that point is written out as an empty string, so for ["a","b"] where only a finishes in
        // time the output is [valueOfA, ""].
        latch.await(15L, TimeUnit.SECONDS);
        JSONArray jSONArray3 = new JSONArray();
        int i3 = 0;
        for (int length2 = jSONArray.length(); i3 < length2; length2 = length2) {
            String str = resultStrings[i3];
            String str2 = str;
            if (str == null) {
                str2 = "";
            }
            jSONArray3.put(str2);
            i3++;
        }
        String string3 = jSONArray3.toString();
        return string3;
    }

    public final String getLiveCameras() {
        Object jSONArrayT;
        // Flags 6 select empty params and the default client.
        String responseText = call(this, "/api/liveCameras", null, null, 6);
        if (responseText == null) {
            return "[]";
        }
        String text = StringsKt.trim(responseText).toString();
        // An empty body or the literal null is treated as no cameras.
        if (text.length() == 0 || text.equals("null")) {
            return "[]";
        }
        try {
            jSONArrayT = new JSONArray(text);
        } catch (Throwable th2) {
            jSONArrayT = ResultKt.createFailure(th2);
        }
        // A body that parses as a JSON array is returned as the original trimmed text, not
        // re-serialized.
        if ((JSONArray) (jSONArrayT instanceof Result.Failure ? null : jSONArrayT) != null) {
            return text;
        }
        // 响应为对象时，取其中第一个非空数组字段
        try {
            JSONObject jSONObject = new JSONObject(text);
            // The keys are tried in this order and empty arrays are skipped, so
            // {"data":[],"list":[1]} returns [1].
            Iterator iterator = CollectionsKt.listOf(new String[] { "cameras", "data", "views", "list" }).iterator();
            while (iterator.hasNext()) {
                JSONArray cameras = jSONObject.optJSONArray((String) iterator.next());
                if (cameras != null && cameras.length() > 0) {
                    return cameras.toString();
                }
            }
        } catch (Throwable th2) {
        }
        // Anything else, including text that is neither an array nor an object, ends as an empty
        // array.
        return "[]";
    }

    /**
     * Despite its name it sends a GET with params in the query string. It returns the body text of
     * a successful response, and null when the URL cannot be parsed, the status is not 2xx or the
     * call throws.
     */
    public final String post(String path, Map<String, String> params, OkHttpClient httpClient) {
        Object strA;
        String result = null;
        HttpUrl parsed = HttpUrl.parse(this.baseUrl + path);
        if (parsed != null) {
            HttpUrl.Builder urlBuilder = parsed.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            String str = this.auth;
            // An auth given in params overrides the stored one instead of being added twice.
            if (str.length() > 0 && !params.containsKey("auth")) {
                urlBuilder.addQueryParameter("auth", str);
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlBuilder.build());
            requestBuilder.get();
            Request request = requestBuilder.build();
            try {
                Response httpResponseE = httpClient.newCall(request).execute();
                try {
                    if (httpResponseE.isSuccessful()) {
                        ResponseBody body = httpResponseE.body();
                        // A successful response without a body also gives null.
                        strA = body != null ? body.string() : null;
                    } else {
                        strA = null;
                    }
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(httpResponseE, th2);
                    throw th2;
                }
                CloseableKt.closeFinally(httpResponseE, null);
            } catch (Throwable th3) {
                strA = ResultKt.createFailure(th3);
            }
            if (strA instanceof Result.Failure) {
                strA = null;
            }
            result = (String) strA;
        }
        return result;
    }

    public final String getVideoDirs(int recorderType, long startTime, long endTime) {
        // Numbers are sent as decimal strings. A failed request returns the text of an empty JSON
        // array.
        Map<String, String> params = MapsKt.mapOf(
            new Pair<>("type", String.valueOf(recorderType)),
            new Pair<>("startTime", String.valueOf(startTime)),
            new Pair<>("endTime", String.valueOf(endTime))
        );
        String result = call(this, "/api/videoDirs", params, null, 4);
        return result != null ? result : "[]";
    }

    public final String getVideoFiles(int videoType, String dir) {
        Map<String, String> params = MapsKt.mapOf(
            new Pair<>("type", String.valueOf(videoType)),
            new Pair<>("dir", dir)
        );
        String result = call(this, "/api/videoFiles", params, null, 4);
        return result != null ? result : "[]";
    }

    public final String getVideoInfos(String keysJson) throws InterruptedException, JSONException {
        Object jSONArrayT;
        try {
            jSONArrayT = new JSONArray(keysJson);
        } catch (Throwable th2) {
            jSONArrayT = ResultKt.createFailure(th2);
        }
        JSONArray jSONArray = (JSONArray) (jSONArrayT instanceof Result.Failure ? null : jSONArrayT);
        if (jSONArray == null) {
            return "[]";
        }
        if (jSONArray.length() == 0) {
            return "[]";
        }
        if (jSONArray.length() == 1) {
            String valText = jSONArray.optString(0, "");
            JSONArray jSONArrayPut = new JSONArray().put(getVideoInfo(valText));
            String string = jSONArrayPut.toString();
            return string;
        }
        JSONObject[] resolvedItemSets = new JSONObject[jSONArray.length()];
        CountDownLatch latch = new CountDownLatch(jSONArray.length());
        int i2 = 0;
        for (int length = jSONArray.length(); i2 < length; length = length) {
            String valText = jSONArray.optString(i2, "");
            this.executor.execute(new BatchLookupTask(resolvedItemSets, i2, this, valText, latch, 1));
            i2++;
        }
        // Uses the same fan-out as resolveTemplates but waits up to 60 seconds.
        latch.await(60L, TimeUnit.SECONDS);
        JSONArray jSONArray3 = new JSONArray();
        for (int i3 = 0; i3 < jSONArray.length(); i3++) {
            JSONObject jSONObject = resolvedItemSets[i3];
            if (jSONObject == null) {
                // A missing result becomes a {key, info: {}} entry instead of being dropped, so
                // the output has the same length as the input.
                jSONObject = new JSONObject().put("key", jSONArray.optString(i3, "")).put("info", new JSONObject());
            }
            jSONArray3.put(jSONObject);
        }
        String string2 = jSONArray3.toString();
        return string2;
    }

    public final String getVideoPreview(String key, String quality) {
        String strTrim = StringsKt.trim(key).toString();
        // A blank key returns an empty object with no request made, while a failed request returns
        // an empty string.
        if (strTrim.length() == 0) {
            return "{}";
        }
        String strTrim2 = StringsKt.trim(quality).toString();
        if (strTrim2.length() == 0) {
            // An empty quality is still sent as an empty quality parameter.
            strTrim2 = "";
        }
        Map<String, String> params = MapsKt.mapOf(
            new Pair<>("key", strTrim),
            new Pair<>("quality", strTrim2)
        );
        String result = call(this, "/api/videoPreview", params, null, 4);
        return result != null ? result : "";
    }

    /**
     * Tries four endpoints in order on the probe client and stops at the first that returns a
     * body. A device that fails getDiPars can still pass through getConf, getConfs or videoDirs,
     * and a non-2xx status counts as a miss.
     */
    public final boolean checkConnection() {
        return post("/api/getDiPars", MapsKt.mapOf(new Pair<>("text", "")), this.probeClient) != null
            || post(
            "/api/getConf",
            MapsKt.mapOf(new Pair<>("keys", "EnableTrigger")),
            this.probeClient
        ) != null
            || call(this, "/api/getConfs", null, this.probeClient, 2) != null
            || post(
            "/api/videoDirs",
            MapsKt.mapOf(
                new Pair<>("type", "0"),
                new Pair<>("startTime", "0"),
                new Pair<>("endTime", "0")
            ),
            this.probeClient
        ) != null;
    }

    /**
     * Probes every candidate in VideoProbe.STREAM_PATHS in parallel and reports each attempt
     * together with a recommendation. A blank key returns a failure object without probing.
     */
    public final String probeStreamPath(String key) throws InterruptedException, JSONException {
        String base = this.baseUrl;
        String authKey = this.auth;
        String trimmedKey = StringsKt.trim(key).toString();
        JSONObject jSONObject;
        if (trimmedKey.length() == 0) {
            jSONObject = new JSONObject().put("success", false).put("message", "");
        } else {
            List paths = VideoProbe.STREAM_PATHS;
            JSONObject[] attemptResults = new JSONObject[paths.size()];
            CountDownLatch latch = new CountDownLatch(paths.size());
            int index = 0;
            for (Object path : paths) {
                VideoProbe.EXEC.execute(
                    new ProbeTask(attemptResults, index, base, authKey, (String) path, trimmedKey, latch)
                );
                index++;
            }
            // The wait is capped at 4 seconds. A path whose task has not filled its slot by then
            // is reported as not playable, with an empty error.
            latch.await(4L, TimeUnit.SECONDS);
            JSONArray attempts = new JSONArray();
            String recommendedPath = "";
            String recommendedUrl = "";
            for (int i = 0; i < paths.size(); i++) {
                JSONObject attempt = attemptResults[i];
                if (attempt == null) {
                    attempt = new JSONObject().put("path", paths.get(i)).put("playable", false).put("error", "");
                }
                attempts.put(attempt);
                // The recommendation is the first playable entry in candidate order, not the first
                // to finish. If paths 0 and 2 are both playable, path 0 wins.
                if (recommendedPath.length() == 0 && attempt.optBoolean("playable")) {
                    recommendedPath = attempt.optString("path");
                    recommendedUrl = attempt.optString("url");
                }
            }
            // 无可播放接口时，取第一条带预览或错误的尝试作为提示
            String message = null;
            if (recommendedPath.length() > 0) {
                message = "检测到可播放接口：".concat(recommendedPath);
            } else {
                for (int i = 0; i < attempts.length(); i++) {
                    JSONObject attempt = attempts.optJSONObject(i);
                    if (attempt == null) {
                        continue;
                    }
                    String preview = attempt.optString("preview");
                    if (!StringsKt.isBlank(preview)) {
                        // Within one attempt a preview takes priority over an error, and the scan
                        // stops at the first attempt that has either.
                        message = attempt.optString("path") + " HTTP " + attempt.optInt("httpCode") + "" + preview;
                        break;
                    }
                    String error = attempt.optString("error");
                    if (!StringsKt.isBlank(error)) {
                        message = attempt.optString("path") + "" + error;
                        break;
                    }
                }
                if (message == null) {
                    message = "无法从车机获取视频流，请检查 auth 与迪加版本";
                }
            }
            jSONObject = new JSONObject()
                .put("success", recommendedPath.length() > 0)
                .put("recommendedPath", recommendedPath)
                .put("recommendedUrl", recommendedUrl)
                .put("attempts", attempts)
                .put("message", message);
        }
        String recommended = jSONObject.optString("recommendedPath");
        // streamPath changes only when a path was recommended, so a failed probe keeps the earlier
        // path for streamUrlFor.
        if (!StringsKt.isBlank(recommended)) {
            this.streamPath = recommended;
        }
        String string = jSONObject.toString();
        return string;
    }

    /**
     * Always returns JSON text. It gives fixed failure objects for a blank command or an
     * unreachable API, and passes the server's object through unchanged when it already has
     * success. Otherwise it returns a success object whose message and val both hold the trimmed
     * val field.
     */
    public final String sendCommand(String cmd) throws JSONException {
        String strTrim = StringsKt.trim(cmd).toString();
        if (strTrim.length() == 0) {
            return "{\"success\":false,\"message\":\"指令为空\"}";
        }
        JSONObject jSONObjectPostForJson = postForJson("/api/sendCmd", MapsKt.mapOf(new Pair<>("cmd", strTrim)));
        if (jSONObjectPostForJson == null) {
            return "{\"success\":false,\"message\":\"无法连接迪加 API\"}";
        }
        if (jSONObjectPostForJson.has("success")) {
            String string = jSONObjectPostForJson.toString();
            return string;
        }
        String order = jSONObjectPostForJson.optString("val", "");
        String message = StringsKt.trim(order).toString();
        if (message.length() == 0) {
            message = "";
        }
        JSONObject jSONObject = new JSONObject()
            .put("success", true)
            .put("message", message)
            .put("val", message);
        String string2 = jSONObject.toString();
        return string2;
    }

    public final String fetchVideoInfo(String key) throws JSONException {
        return fetchVideoInfo(this, key);
    }

    /** The stream URL of a recording: the remembered stream path, with auth and quality. */
    public final String resolveVideoUrl(String key, String quality) {
        return streamUrlFor(this, key, quality);
    }

    /** post(path, params) on the default client. */
    public final String post(String path, Map<String, String> params) {
        return call(this, path, params, null, 4);
    }

    public final String getVideoPlayApiPath() {
        // Starts at /api/videoStream and changes only when probeStreamPath finds a playable path.
        return this.streamPath;
    }
}
