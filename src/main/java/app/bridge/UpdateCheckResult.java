package app.bridge;

/** What an update check gives the UI: {@link Proceed} (go on, maybe with an optional update) or {@link ForceUpdate}. */
public abstract class UpdateCheckResult {
    protected UpdateCheckResult() {
    }
}
