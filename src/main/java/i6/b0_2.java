package i6;

import okhttp3.Request;

/** okhttp3.Request under its R8 name; holds the real request. */
public final class b0_2 {
    public final Request request;

    public b0_2(Request request) { this.request = request; }
}
