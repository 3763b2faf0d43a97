/*
 * Serves three roles picked by kind. Kinds 0 and 1 forward a string from the embedded native
 * player to page functions on the activity, and any other kind answers WebView resource requests
 * from local storage. Request handling tries the thumb.proxy host first: a cached download
 * thumbnail, then a disk-cache cover. Only if that yields no response does it try local.proxy
 * video streaming with byte-range support. A null result means none of the routes applied, and
 * errors not caught locally leave invoke unchanged through sneakyThrow.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.velnenor.sentry.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.velnenor.sentry.DiskCache;
import app.support.AppUtils;
import app.text.HexUtilsKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Extends Kotlin's Lambda with arity 1 so an instance fits where a one-argument Kotlin function is
 * expected. The argument type depends on kind: String for 0 and 1, WebResourceRequest otherwise.
 */
public final class ProxyRequestHandler extends Lambda implements Function1 {
    /**
     * Selects the behaviour of both dispatch and invoke: 0 is tick, 1 is error, and every other
     * value is the request handler.
     */
    public final int kind;

    public final MainActivity activity;

    public ProxyRequestHandler(MainActivity mainActivity, int i) {
        super(1);
        this.kind = i;
        this.activity = mainActivity;
    }

    /**
     * Kind 0 passes the value to onEmbeddedNativePlayerTick as it is. Any other kind wraps it as a
     * JSON object with a message field for onEmbeddedNativePlayerError, so JSONObject escapes
     * quotes and control characters in the text.
     */
    public final void dispatch(String value) throws JSONException {
        int i2 = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i2) {
            case 0:
                mainActivity.callJsFunction("onEmbeddedNativePlayerTick", value);
                return;
            default:
                String string2 = new JSONObject().put("message", (Object) value).toString();
                mainActivity.callJsFunction("onEmbeddedNativePlayerError", string2);
                return;
        }
    }

    @Override
    public final Object invoke(Object obj) {
        // The whole body is wrapped so checked exceptions such as JSONException and IOException
        // can surface from a Function1 invoke, which declares none.
        try {
            WebResourceResponse webResourceResponse;
            switch (this.kind) {
                case 0:
                    // Both string kinds return Unit after dispatching; dispatch itself chooses the
                    // page function by kind.
                    dispatch((String) obj);
                    return Unit.INSTANCE;
                case 1:
                    dispatch((String) obj);
                    return Unit.INSTANCE;
                default:
                    WebResourceRequest webResourceRequest = (WebResourceRequest) obj;
                    MainActivity mainActivity = this.activity;
                    Context applicationContext = mainActivity.getApplicationContext();
                    Uri url = webResourceRequest.getUrl();
                    WebResourceResponse webResourceResponse2 = null;
                    // Host matching is case-insensitive; any other host skips both thumbnail
                    // routes and leaves the response null for the local.proxy check.
                    if (StringsKt.equals(url.getHost(), "thumb.proxy", true)) {
                        Uri url2 = webResourceRequest.getUrl();
                        // The host was just checked on the same URL, so only the path
                        // /download-cover and the method decide whether this first route runs.
                        if (StringsKt.equals(url2.getHost(), "thumb.proxy", true) && Intrinsics.areEqual(url2.getEncodedPath(), "/download-cover")) {
                            String method = webResourceRequest.getMethod();
                            Locale locale = Locale.ROOT;
                            // Methods are upper-cased with Locale.ROOT so the comparison does not
                            // depend on the device language; methods other than GET and HEAD fall
                            // through with a null response.
                            String upperCase = method.toUpperCase(locale);
                            if (Intrinsics.areEqual(upperCase, "GET") || Intrinsics.areEqual(upperCase, "HEAD")) {
                                String queryParameter = url2.getQueryParameter("id");
                                String obj2 = queryParameter != null ? StringsKt.trim((CharSequence) queryParameter).toString() : null;
                                if (obj2 == null) {
                                    obj2 = "";
                                }
                                // A missing or blank id gives null here rather than an error
                                // status, so the request can still reach the /cover check below.
                                if (obj2.length() != 0) {
                                    // The cache file name is the hex SHA-256 of the trimmed id
                                    // plus .jpg inside cacheDir/download_thumbs, so the same id
                                    // always maps to the same file and the name holds only digest
                                    // characters.
                                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                    String obj3 = StringsKt.trim((CharSequence) obj2).toString();
                                    Charset charset = Charsets.UTF_8;
                                    byte[] bytes = obj3.getBytes(charset);
                                    byte[] digest = messageDigest.digest(bytes);
                                    String hex = HexUtilsKt.toHex(digest, HexByteFormatter.FORMATTER_1) + ".jpg";
                                    File file = new File(new File(applicationContext.getCacheDir(), "download_thumbs"), hex);
                                    // An absent or empty file gives null, not 404, so a miss on
                                    // this route falls through to the checks below.
                                    if (!file.isFile() || file.length() <= 0) {
                                        webResourceResponse = null;
                                    } else {
                                        try {
                                            // HEAD returns the headers with an empty body while
                                            // advertising the real file size; only the GET branch
                                            // adds the long-lived Cache-Control header.
                                            if (Intrinsics.areEqual(upperCase, "HEAD")) {
                                                Pair[] pairArr = new Pair[2];
                                                pairArr[0] = new Pair("Content-Type", "image/jpeg");
                                                pairArr[1] = new Pair("Content-Length", String.valueOf(file.length()));
                                                Map map = MapsKt.mapOf(pairArr);
                                                byte[] bytes2 = new byte[0];
                                                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes2);
                                                webResourceResponse = new WebResourceResponse("image/jpeg", null, 200, "OK", map, byteArrayInputStream);
                                            } else {
                                                Pair[] pairArr2 = new Pair[3];
                                                pairArr2[0] = new Pair("Content-Type", "image/jpeg");
                                                pairArr2[1] = new Pair("Content-Length", String.valueOf(file.length()));
                                                pairArr2[2] = new Pair("Cache-Control", "public, max-age=31536000, immutable");
                                                Map map2 = MapsKt.mapOf(pairArr2);
                                                // The FileInputStream becomes the response body and
                                                // is not closed in this method.
                                                FileInputStream fileInputStream = new FileInputStream(file);
                                                webResourceResponse = new WebResourceResponse("image/jpeg", null, 200, "OK", map2, fileInputStream);
                                            }
                                        } catch (Throwable th) {
                                            // Any failure building the response yields null rather
                                            // than an error status.
                                            webResourceResponse = null;
                                        }
                                    }
                                } else {
                                    webResourceResponse = null;
                                }
                            } else {
                                webResourceResponse = null;
                            }
                        } else {
                            webResourceResponse = null;
                        }
                        // Runs whenever the download-cover route gave nothing, including for other
                        // paths on thumb.proxy, and reads the same request URL again.
                        if (webResourceResponse == null) {
                            String method2 = webResourceRequest.getMethod();
                            Locale locale2 = Locale.ROOT;
                            String upperCase2 = method2.toUpperCase(locale2);
                            if (Intrinsics.areEqual(upperCase2, "GET") || Intrinsics.areEqual(upperCase2, "HEAD")) {
                                // A GET or HEAD on any path other than /cover leaves the response
                                // null. The request then goes on to the local.proxy check, which
                                // cannot match this host, so null is returned.
                                if (Intrinsics.areEqual(url.getEncodedPath(), "/cover")) {
                                    String queryParameter2 = url.getQueryParameter("key");
                                    String obj4 = queryParameter2 != null ? StringsKt.trim((CharSequence) queryParameter2).toString() : null;
                                    if (obj4 == null) {
                                        obj4 = "";
                                    }
                                    // Unlike the download route, a missing key here is answered
                                    // with 400 and does not fall through.
                                    if (obj4.length() == 0) {
                                        webResourceResponse = new WebResourceResponse("text/plain", "utf-8", 400, "missing key", MapsKt.emptyMap(), new ByteArrayInputStream("missing key".getBytes(Charsets.UTF_8)));
                                    } else {
                                        // DiskCache decides where the file for the key lives; this
                                        // code only requires it to be a non-empty regular file.
                                        File coverFile = DiskCache.getCoverFile(applicationContext, obj4);
                                        if (coverFile.isFile() && coverFile.length() > 0) {
                                            Object coverResult;
                                            try {
                                                if (Intrinsics.areEqual(upperCase2, "HEAD")) {
                                                    Pair[] pairArr3 = new Pair[3];
                                                    pairArr3[0] = new Pair("Content-Type", "image/jpeg");
                                                    pairArr3[1] = new Pair("Content-Length", String.valueOf(coverFile.length()));
                                                    pairArr3[2] = new Pair("Cache-Control", "public, max-age=31536000, immutable");
                                                    Map map3 = MapsKt.mapOf(pairArr3);
                                                    byte[] bytes3 = new byte[0];
                                                    coverResult = new WebResourceResponse("image/jpeg", null, 200, "OK", map3, new ByteArrayInputStream(bytes3));
                                                } else {
                                                    Pair[] pairArr4 = new Pair[3];
                                                    pairArr4[0] = new Pair("Content-Type", "image/jpeg");
                                                    pairArr4[1] = new Pair("Content-Length", String.valueOf(coverFile.length()));
                                                    pairArr4[2] = new Pair("Cache-Control", "public, max-age=31536000, immutable");
                                                    coverResult = new WebResourceResponse("image/jpeg", null, 200, "OK", MapsKt.mapOf(pairArr4), new FileInputStream(coverFile));
                                                }
                                            } catch (Throwable th2) {
                                                // Result.Failure serves here only as a marker that
                                                // the try failed. It is replaced just below by a 500
                                                // response, so the cast afterwards always sees a
                                                // WebResourceResponse.
                                                coverResult = new Result.Failure(th2);
                                            }
                                            if (coverResult instanceof Result.Failure) {
                                                byte[] bytes4 = "thumb read failed".getBytes(Charsets.UTF_8);
                                                coverResult = new WebResourceResponse("text/plain", "utf-8", 500, "thumb read failed", MapsKt.emptyMap(), new ByteArrayInputStream(bytes4));
                                            }
                                            webResourceResponse = (WebResourceResponse) coverResult;
                                        } else {
                                            // A missing or empty cover file answers 404 rather
                                            // than falling through.
                                            webResourceResponse = new WebResourceResponse("text/plain", "utf-8", 404, "thumb miss", MapsKt.emptyMap(), new ByteArrayInputStream("thumb miss".getBytes(Charsets.UTF_8)));
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        webResourceResponse = null;
                    }
                    // Any non-null thumbnail answer, including 400, 404 and 500, ends the request
                    // here.
                    if (webResourceResponse != null) {
                        return webResourceResponse;
                    }
                    Context applicationContext2 = mainActivity.getApplicationContext();
                    Uri url3 = webResourceRequest.getUrl();
                    if (StringsKt.equals(url3.getHost(), "local.proxy", true)) {
                        String method3 = webResourceRequest.getMethod();
                        Locale locale3 = Locale.ROOT;
                        String upperCase3 = method3.toUpperCase(locale3);
                        // Only GET or HEAD to /localVideo on local.proxy is handled; anything else
                        // returns null.
                        if ((Intrinsics.areEqual(upperCase3, "GET") || Intrinsics.areEqual(upperCase3, "HEAD")) && Intrinsics.areEqual(url3.getEncodedPath(), "/localVideo")) {
                            String queryParameter3 = url3.getQueryParameter("localId");
                            String obj5 = queryParameter3 != null ? StringsKt.trim((CharSequence) queryParameter3).toString() : null;
                            String str = obj5 != null ? obj5 : "";
                            if (str.length() == 0) {
                                webResourceResponse2 = AppUtils.createTextResponse(400, "missing localId");
                            } else {
                                // localId is resolved to a content URI string through
                                // VideoLibrary, and a blank result answers 404.
                                VideoLibrary videoLibrary = new VideoLibrary(applicationContext2.getApplicationContext());
                                String contentUriString = videoLibrary.getContentUriString(str);
                                if (StringsKt.isBlank(contentUriString)) {
                                    webResourceResponse2 = AppUtils.createTextResponse(404, "file not found");
                                } else {
                                    Uri parse = Uri.parse(contentUriString);
                                    ContentResolver contentResolver = applicationContext2.getContentResolver();
                                    AssetFileDescriptor assetFileDescriptor = null;
                                    try {
                                        // A failure to open the descriptor is swallowed. The null
                                        // descriptor then skips range serving and uses the
                                        // whole-file path below.
                                        assetFileDescriptor = contentResolver.openAssetFileDescriptor(parse, "r");
                                    } catch (Exception unused) {
                                    }
                                    if (assetFileDescriptor != null) {
                                        // A zero or negative length skips range serving: the
                                        // descriptor is closed and the request is served whole,
                                        // without Content-Length.
                                        long length = assetFileDescriptor.getLength();
                                        if (length <= 0) {
                                            try {
                                                assetFileDescriptor.close();
                                            } catch (Exception unused2) {
                                            }
                                        } else {
                                            // Header names are matched case-insensitively, and the
                                            // first Range header found wins.
                                            Iterator<Map.Entry<String, String>> iterator = webResourceRequest.getRequestHeaders().entrySet().iterator();
                                            Map.Entry<String, String> rangeEntry = null;
                                            while (iterator.hasNext()) {
                                                Map.Entry<String, String> next = iterator.next();
                                                if (StringsKt.equals(next.getKey(), "Range", true)) {
                                                    rangeEntry = next;
                                                    break;
                                                }
                                            }
                                            String str4 = rangeEntry != null ? rangeEntry.getValue() : null;
                                            // Single "bytes=start-end" range, clamped to the file size
                                            Pair<Long, Long> range;
                                            if (str4 == null || StringsKt.isBlank(str4) || length <= 0) {
                                                range = new Pair<>(0L, Long.valueOf(length - 1));
                                            } else {
                                                // find takes the first bytes=start-end anywhere in
                                                // the trimmed header, so with several ranges only
                                                // the first is served, and a header of any other
                                                // form serves the whole file.
                                                MatchResult match = new Regex("bytes=(\\d+)-(\\d*)").find(StringsKt.trim((CharSequence) str4).toString(), 0);
                                                if (match == null) {
                                                    range = new Pair<>(0L, Long.valueOf(length - 1));
                                                } else {
                                                    Long startValue = StringsKt.toLongOrNull(match.getGroupValues().get(1));
                                                    long start;
                                                    if (startValue != null) {
                                                        // The start is clamped into 0 to length-1. If the
                                                        // digits overflow a long, toLongOrNull gives null
                                                        // and the start falls back to 0.
                                                        start = RangesKt.coerceIn(startValue.longValue(), 0L, length - 1);
                                                    } else {
                                                        start = 0L;
                                                    }
                                                    String endText = match.getGroupValues().get(2);
                                                    Long endValue;
                                                    long end;
                                                    // A missing end means up to the last byte, and a
                                                    // given end is clamped between start and length-1,
                                                    // so an end before start yields one byte. For length
                                                    // 1000, bytes=100- gives 100 to 999, and
                                                    // bytes=5000-6000 gives 999 to 999.
                                                    if (!StringsKt.isBlank(endText) && (endValue = StringsKt.toLongOrNull(endText)) != null) {
                                                        end = RangesKt.coerceIn(endValue.longValue(), start, length - 1);
                                                    } else {
                                                        end = length - 1;
                                                    }
                                                    range = new Pair<>(Long.valueOf(start), Long.valueOf(end));
                                                }
                                            }
                                            long longValue = ((Number) range.getFirst()).longValue();
                                            long longValue2 = ((Number) range.getSecond()).longValue();
                                            // The count is inclusive: 100 to 999 gives 900 bytes,
                                            // and it is at least 1 because end is never below
                                            // start.
                                            long j = (longValue2 - longValue) + 1;
                                            Map corsHeaders = AppUtils.corsHeaders();
                                            // The CORS headers are copied into a new map so the
                                            // additions below leave the map AppUtils returned
                                            // untouched.
                                            Map linkedHashMap = new LinkedHashMap(corsHeaders);
                                            linkedHashMap.put("Accept-Ranges", "bytes");
                                            linkedHashMap.put("Content-Type", "video/mp4");
                                            linkedHashMap.put("Content-Length", String.valueOf(j));
                                            // Content-Range and status 206 appear only when the
                                            // range is not the whole file. For length 1000,
                                            // bytes=100- sends bytes 100-999/1000 with 206, while
                                            // bytes=0- or no Range header gives 200.
                                            if (longValue > 0 || longValue2 < length - 1) {
                                                linkedHashMap.put("Content-Range", "bytes " + longValue + "-" + longValue2 + "/" + length);
                                            }
                                            if (Intrinsics.areEqual(upperCase3, "HEAD")) {
                                                // HEAD needs no body, so the descriptor is closed at
                                                // once and the response carries a null stream with
                                                // the same headers.
                                                assetFileDescriptor.close();
                                                webResourceResponse2 = new WebResourceResponse("video/mp4", null, (longValue > 0 || longValue2 < length - 1) ? 206 : 200, (longValue > 0 || longValue2 < length - 1) ? "Partial Content" : "OK", linkedHashMap, null);
                                            } else {
                                                InputStream inputStream = null;
                                                try {
                                                    ParcelFileDescriptor parcelFileDescriptor = assetFileDescriptor.getParcelFileDescriptor();
                                                    if (parcelFileDescriptor != null) {
                                                        // The body is read from the descriptor's file
                                                        // channel positioned at the range start, and
                                                        // BoundedInputStream is given the range length j.
                                                        FileChannel channel = new FileInputStream(parcelFileDescriptor.getFileDescriptor()).getChannel();
                                                        channel.position(longValue);
                                                        InputStream newInputStream = Channels.newInputStream(channel);
                                                        // From here the descriptor travels with the wrapper
                                                        // stream instead of being closed by this method.
                                                        inputStream = new DescriptorInputStream(assetFileDescriptor, new BoundedInputStream(newInputStream, j));
                                                    }
                                                } catch (Exception unused3) {
                                                }
                                                // If the descriptor had no ParcelFileDescriptor or
                                                // the seek failed, the descriptor is closed and the
                                                // response stays null, so the code below streams the
                                                // whole file.
                                                if (inputStream == null) {
                                                    assetFileDescriptor.close();
                                                } else {
                                                    webResourceResponse2 = new WebResourceResponse("video/mp4", null, (longValue > 0 || longValue2 < length - 1) ? 206 : 200, (longValue > 0 || longValue2 < length - 1) ? "Partial Content" : "OK", linkedHashMap, inputStream);
                                                }
                                            }
                                            if (webResourceResponse2 != null) {
                                                return webResourceResponse2;
                                            }
                                        }
                                    }
                                    // Whole-file fallback for an unopenable descriptor, a zero or
                                    // negative length, or a failed stream setup: status 200, no
                                    // Content-Length and no Content-Range.
                                    Map corsHeaders2 = AppUtils.corsHeaders();
                                    Map linkedHashMap2 = new LinkedHashMap(corsHeaders2);
                                    linkedHashMap2.put("Accept-Ranges", "bytes");
                                    linkedHashMap2.put("Content-Type", "video/mp4");
                                    if (Intrinsics.areEqual(upperCase3, "HEAD")) {
                                        // HEAD in this fallback answers 200 without checking that
                                        // the file can be opened.
                                        webResourceResponse2 = new WebResourceResponse("video/mp4", null, 200, "OK", linkedHashMap2, null);
                                    } else {
                                        // An open failure (entry removed, read permission
                                        // revoked) answers 404 like a null stream.
                                        InputStream openInputStream = null;
                                        try {
                                            openInputStream = contentResolver.openInputStream(parse);
                                        } catch (Exception unused4) {
                                        }
                                        if (openInputStream == null) {
                                            webResourceResponse2 = AppUtils.createTextResponse(404, "cannot open file");
                                        } else {
                                            webResourceResponse2 = new WebResourceResponse("video/mp4", null, 200, "OK", linkedHashMap2, openInputStream);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Null here only when the method or path did not match /localVideo on
                    // local.proxy, or the host was neither proxy host.
                    return webResourceResponse2;
            }
        } catch (Throwable t) {
            // Anything escaping, such as JSONException from dispatch or IOException from closing
            // the descriptor, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
