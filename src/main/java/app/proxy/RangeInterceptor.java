/*
 * Repairs the total size in Content-Range headers of partial responses and records content lengths
 * per resource. A request with a Range header is sent on; if the 206 reply reports a total no
 * larger than the range it returned, or a start at or past that total, the real size is taken from
 * the shared contentLengths map, or else probed with a HEAD request and then a bytes=-1 request
 * through a base client, and the header is rewritten. Requests without a Range header only record
 * their Content-Length. Entries are keyed by cacheKey, so URLs with the same key query value share
 * one entry.
 */
package app.proxy;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.IOException;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.internal.http.HttpHeaders;

import okhttp3.Interceptor.Chain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class RangeInterceptor implements Interceptor {

    public static final RangeInterceptor INSTANCE = new RangeInterceptor();

    /**
     * Used with find rather than a full match, so the text may sit anywhere in the header; groups
     * 1 to 3 are start, end and total.
     */
    public static final Regex contentRangePattern = new Regex("bytes (\\d+)-(\\d+)/(\\d+)");

    /**
     * Shared by all requests and threads; every path that writes here stores only positive
     * lengths.
     */
    public static final ConcurrentHashMap<String, Long> contentLengths = new ConcurrentHashMap<>();

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request httpRequest = chain.request();
        String urlString = httpRequest.url().toString();
        // This check is case-sensitive, unlike the lowercased one in LiveBypassInterceptor;
        // matching URLs skip all lookups and probes.
        if (StringsKt.contains(urlString, "/live/", false) ||
                StringsKt.contains(urlString, "camera.flv", false) ||
                StringsKt.contains(urlString, "live.flv", false)) {
            Response intercept = chain.proceed(httpRequest);
            return intercept;
        }
        HttpUrl url = httpRequest.url();
        String key = cacheKey(url.toString());
        String header = httpRequest.header("Range");
        if (header != null && !StringsKt.isBlank(header)) {
            Response intercept = chain.proceed(httpRequest);
            int i6 = intercept.code();
            if (i6 != 206) {
                return intercept;
            }
            String contentRange = intercept.header("Content-Range");
            if (contentRange == null) {
                return intercept;
            }
            Regex pattern = contentRangePattern;
            MatchResult matchEntire = pattern.find(contentRange, 0);
            if (matchEntire == null) {
                return intercept;
            }
            String groupValue = matchEntire.getGroupValues().get(1);
            String groupValue2 = matchEntire.getGroupValues().get(2);
            String groupValue3 = matchEntire.getGroupValues().get(3);
            Long longOrNull = StringsKt.toLongOrNull(groupValue);
            if (longOrNull == null) {
                return intercept;
            }
            long longValue = longOrNull;
            Long longOrNull2 = StringsKt.toLongOrNull(groupValue2);
            if (longOrNull2 == null) {
                return intercept;
            }
            long longValue2 = longOrNull2;
            Long longOrNull3 = StringsKt.toLongOrNull(groupValue3);
            if (longOrNull3 == null) {
                return intercept;
            }
            long longValue3 = longOrNull3;
            // The reported total only needs correcting when it is no larger than the returned range
            if (longValue3 <= ((longValue2 - longValue) + 1) || longValue >= longValue3) {
                // Example: "bytes 0-499/500" has a range length of 500 and a total of 500, so a
                // correction is sought; "bytes 0-499/2000" skips this branch and the reply is
                // returned as is.
                ConcurrentHashMap concurrentHashMap = contentLengths;
                Long cachedTotal = (Long) concurrentHashMap.get(key);
                // With no stored total the size is probed; closeFinally closes each probe response
                // on success or failure before the next step.
                if (cachedTotal == null) {
                    String key2 = cacheKey(url.toString());
                    Request.Builder newBuilder = httpRequest.newBuilder();
                    newBuilder.method("HEAD", null);
                    newBuilder.removeHeader("Range");
                    // The first response is still open, so the probes go through a base client, not the chain
                    Response head = (HttpClients.isHttps(urlString) ? HttpClients.cachingClient : HttpClients.liveClient).newCall(newBuilder.build()).execute();
                    try {
                        // HEAD without Range asks for the whole resource's length; a missing,
                        // unparseable or non-positive value leaves cachedTotal null.
                        String contentLength = head.header("Content-Length");
                        if (contentLength != null) {
                            cachedTotal = StringsKt.toLongOrNull(contentLength);
                            if (cachedTotal != null && cachedTotal.longValue() <= 0) {
                                cachedTotal = null;
                            }
                        }
                        if (cachedTotal != null) {
                            concurrentHashMap.put(key2, cachedTotal);
                        }
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(head, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(head, null);
                    if (cachedTotal == null) {
                        // HEAD gave no length: ask for the last byte to learn the total size
                        Request.Builder newBuilder2 = httpRequest.newBuilder();
                        newBuilder2.header("Range", "bytes=-1");
                        Response tailProbe = (HttpClients.isHttps(urlString) ? HttpClients.cachingClient : HttpClients.liveClient).newCall(newBuilder2.build()).execute();
                        try {
                            // A 206 answer carries the total as the third group, e.g. "bytes
                            // 1999-1999/2000" gives 2000.
                            if (tailProbe.code() == 206) {
                                String tailRange = tailProbe.header("Content-Range");
                                if (tailRange != null) {
                                    MatchResult find = pattern.find(tailRange, 0);
                                    if (find != null) {
                                        cachedTotal = StringsKt.toLongOrNull(find.getGroupValues().get(3));
                                        if (cachedTotal != null && cachedTotal.longValue() <= 0) {
                                            cachedTotal = null;
                                        }
                                        if (cachedTotal != null) {
                                            concurrentHashMap.put(key2, cachedTotal);
                                        }
                                    }
                                }
                            } else {
                                // A server that ignores the range sends the whole body, so its
                                // Content-Length is the full size; length stores it only if
                                // positive, while cachedTotal takes it as parsed and is then
                                // checked against the reported total below.
                                length(key2, tailProbe);
                                String tailLength = tailProbe.header("Content-Length");
                                if (tailLength != null) {
                                    cachedTotal = StringsKt.toLongOrNull(tailLength);
                                }
                            }
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(tailProbe, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(tailProbe, null);
                    }
                }
                // Only a larger known size replaces the header: with "bytes 0-499/500" and a
                // stored 2000 the reply carries "bytes 0-499/2000", keeping its status, other
                // headers and body.
                if (cachedTotal != null && cachedTotal > longValue3) {
                    concurrentHashMap.put(key, cachedTotal);
                    Response.Builder newBuilder2 = intercept.newBuilder();
                    String string = "bytes " + longValue + "-" + longValue2 + "/" + cachedTotal;
                    Intrinsics.checkNotNullParameter(string, "value");
                    newBuilder2.header("Content-Range", string);
                    return newBuilder2.build();
                }
                return intercept;
            }
            return intercept;
        } else {
            // Plain requests fill the map, so a later range request for the same key can be
            // corrected without probing.
            Response intercept = chain.proceed(httpRequest);
            length(key, intercept);
            return intercept;
        }
    }

    public static String cacheKey(String str) {
        String key = StringsKt.substringBefore(str, '#', str);
        HttpUrl parseOrNull = HttpUrl.parse(key);
        String keyValue = null;
        if (parseOrNull != null) {

            List list = queryNamesAndValues(parseOrNull);
            keyValue = keyParameter(list);
        }
        if (keyValue == null) {
            keyValue = "";
        }
        if (keyValue.length() <= 0) {
            return key;
        }
        return "video:".concat(keyValue);
    }

    /**
     * Returns the trimmed value of the first "key" parameter, or null when there is none or when
     * it was written without "=" and so has a null value.
     */
    private static String keyParameter(List<String> list) {
        if (list != null) {
            // query names and values alternate, so walk the names only
            IntProgression step = RangesKt.step(RangesKt.until(0, list.size()), 2);
            int i = step.getFirst();
            int i7 = step.getLast();
            int i8 = step.getStep();
            // Guards the empty list, whose progression has no elements.
            if ((i8 > 0 && i <= i7) || (i8 < 0 && i7 <= i)) {
                while (true) {
                    if (Intrinsics.areEqual("key", list.get(i))) {
                        String value = list.get(i + 1);
                        return value != null ? StringsKt.trim(value).toString() : null;
                    }
                    if (i == i7) {
                        break;
                    }
                    i += i8;
                }
            }
        }
        return null;
    }

    /** The URL's query as alternating names and values (okhttp keeps this list private; built from its accessors). */
    private static List<String> queryNamesAndValues(HttpUrl url) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < url.querySize(); i++) {
            out.add(url.queryParameterName(i));
            out.add(url.queryParameterValue(i));
        }
        return out;
    }

    /**
     * Stores the response's Content-Length under the given key only when OkHttp's promisesBody
     * expects a body, which rules out answers to HEAD, and the value parses to a positive number;
     * otherwise the map is left untouched.
     */
    public static void length(String str, Response response) {
        if (!HttpHeaders.promisesBody(response)) {
            return;
        }
        String longOrNull = response.header("Content-Length");
        if (longOrNull == null) {
            return;
        }
        Long longOrNull2 = StringsKt.toLongOrNull(longOrNull);
        if (longOrNull2 == null) {
            return;
        }
        if (longOrNull2.longValue() > 0) {
            contentLengths.put(str, longOrNull2);
        }
    }
}
