package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin's default charset (UTF-8) under the name the decompiled files use. */
public final class CharsetHolder {
    public static final Charset charset = Charsets.UTF_8;
    /** The same charset under the name TaskDispatcher's relay uses. */
    public static final Charset DEFAULT = charset;

    private CharsetHolder() {
    }
}
