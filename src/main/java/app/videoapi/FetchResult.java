package app.videoapi;

/** One fetch of the head unit's API: 2xx or not, the body's bytes, and its Content-Type (null when absent). */
public final class FetchResult {
    public final boolean success;
    public final byte[] bytes;
    public final String contentType;

    public FetchResult(boolean success, byte[] bytes, String contentType) {
        this.success = success;
        this.bytes = bytes;
        this.contentType = contentType;
    }
}
