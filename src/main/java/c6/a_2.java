package c6;

import java.nio.charset.Charset;

/** kotlin.text.Charsets under its R8 name. */
public final class a_2 {
    private a_2() {}

    public static final Charset a = kotlin.text.Charsets.UTF_8;
}
