package k4;

import okhttp3.HttpUrl;

import i6.t_2;

/** HttpUrl.parse (Kotlin's toHttpUrlOrNull) under its R8 name. */
public final class c_2 {
    private c_2() {}

    public static t_2 y(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? new t_2(parsed) : null;
    }
}
