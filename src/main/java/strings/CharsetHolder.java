package strings;

import java.nio.charset.Charset;

/** kotlin.text.Charsets.UTF_8 under the decompiled name. */
public final class CharsetHolder {
    private CharsetHolder() {}

    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;
}
