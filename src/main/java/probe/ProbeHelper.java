package probe;

import java.util.Locale;

/** Helpers of the live-stream probe. */
public final class ProbeHelper {
    private ProbeHelper() {}

    /** True for a URL through the P2P tunnel (its addresses name "gonc", as VideoApiClient tests too). */
    public static boolean isTunnelUrl(String url) {
        return url.toLowerCase(Locale.ROOT).contains("gonc");
    }

    /** The message for a live probe that got a non-2xx answer. */
    public static String failureMessage(int httpCode, String contentType) {
        return "HTTP " + httpCode + (contentType == null || contentType.isEmpty() ? "" : "，Content-Type=" + contentType);
    }
}
