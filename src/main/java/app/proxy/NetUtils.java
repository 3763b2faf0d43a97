package app.proxy;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Locale;

import okhttp3.Dns;
import okhttp3.HttpUrl;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** Host and URL helpers of the API client. */
public final class NetUtils {
    private NetUtils() {}

    /** DNS of every app client. */
    public static final Dns DNS = Dns.SYSTEM;

    /** Host of the URLs the WebView client answers itself (VideoProxyWebViewClient). */
    public static final String PROXY_HOST = "diplus.proxy";

    /** http://host:port, host trimmed (127.0.0.1 when blank), port kept within 1..65535. */
    public static String buildBaseUrl(String host, int port) {
        String h = StringsKt.trim((CharSequence) host).toString();
        return "http://" + (h.isEmpty() ? "127.0.0.1" : h) + ":" + RangesKt.coerceIn(port, 1, 65535);
    }

    /** True for an IPv4 or IPv6 literal. */
    public static boolean isIpAddress(String host) {
        String h = StringsKt.trim((CharSequence) host).toString();
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (h.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String part : h.split("\\.")) if (Integer.parseInt(part) > 255) return false;
            return true;
        }
        if (!h.contains(":")) return false;
        try {
            return InetAddress.getByName(h) instanceof Inet6Address; // a literal with ':' is parsed, never looked up
        } catch (Exception e) {
            return false;
        }
    }

    /** True for a blank host, localhost, a loopback address or a LAN (private IPv4, link-local) address. */
    public static boolean isLocalHost(String host) {
        String h = StringsKt.trim((CharSequence) host).toString().toLowerCase(Locale.ROOT);
        if (h.isEmpty() || h.equals("localhost")) return true;
        if (!isIpAddress(h)) return false;
        try {
            InetAddress a = InetAddress.getByName(h.startsWith("[") ? h.substring(1, h.length() - 1) : h);
            return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** https://diplus.proxy + path + ?key=K[&quality=Q]: a URL the WebView client resolves to the head unit's. */
    public static String buildVideoUrl(String path, String key, String quality) {
        HttpUrl.Builder b = new HttpUrl.Builder().scheme("https").host(PROXY_HOST).encodedPath(path)
            .addQueryParameter("key", key);
        if (!StringsKt.isBlank(quality)) b.addQueryParameter("quality", StringsKt.trim((CharSequence) quality).toString());
        return b.build().toString();
    }
}
