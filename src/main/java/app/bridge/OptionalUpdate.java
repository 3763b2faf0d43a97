package app.bridge;

/** An update the hub offers that the user may take or put off. */
public final class OptionalUpdate {
    public final int latestVersionCode;
    public final String message;
    public final String downloadUrl;

    public OptionalUpdate(int latestVersionCode, String message, String downloadUrl) {
        this.latestVersionCode = latestVersionCode;
        this.message = message;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String toString() {
        return "OptionalUpdate(latestVersionCode=" + latestVersionCode + ", message=" + message
                + ", downloadUrl=" + downloadUrl + ")";
    }
}
