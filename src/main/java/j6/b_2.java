package j6;

import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

/** okhttp's checkDuration under its R8 name: a timeout in milliseconds. */
public final class b_2 {
    private b_2() {}

    public static int b(long duration, TimeUnit unit) { return Util.checkDuration("timeout", duration, unit); }
}
