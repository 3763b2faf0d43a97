package util;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/** okhttp3.HttpUrl.parse under the decompiled name, and a URL's query as alternating names and values. */
public final class UrlParser {
    private UrlParser() {}

    public static HttpUrl parseOrNull(String url) { return HttpUrl.parse(url); }

    /** name, value, name, value... (okhttp keeps this list private; built from its public accessors). */
    public static List<String> queryNamesAndValues(HttpUrl url) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < url.querySize(); i++) {
            out.add(url.queryParameterName(i));
            out.add(url.queryParameterValue(i));
        }
        return out;
    }
}
