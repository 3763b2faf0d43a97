package i6;

import java.io.IOException;

import okhttp3.ResponseBody;

/** okhttp3.ResponseBody under its R8 name; holds the real body. */
public final class g0_2 {
    public final ResponseBody body;

    public g0_2(ResponseBody body) { this.body = body; }

    /** bytes() */
    public byte[] D() throws IOException { return body.bytes(); }

    /** string() */
    public String F() throws IOException { return body.string(); }
}
