package c6;

import java.nio.charset.Charset;

/** Stands for kotlin.text.Charsets under the decompiled name. */
public final class CharsetHolder {
    private CharsetHolder() {}

    public static final Charset UTF_8 = kotlin.text.Charsets.UTF_8;
}
