package http;

/** okhttp3.Request.Builder under the decompiled name. */
public class RequestBuilder extends okhttp3.Request.Builder {
}
