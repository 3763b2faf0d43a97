package app.bridge;

/**
 * Result of an update check that lets the app go on: the hub was not reached, its reply was not
 * verified, or it did not force an update. {@code update} is the optional update offered, or null.
 */
public final class Proceed extends UpdateCheckResult {
    public final OptionalUpdate update;

    public Proceed(OptionalUpdate update) {
        this.update = update;
    }

    @Override
    public String toString() {
        return "Proceed(update=" + update + ")";
    }
}
