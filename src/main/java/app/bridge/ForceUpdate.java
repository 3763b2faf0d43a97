/*
 * Immutable value carrying a forced-update message and download URL; equality and hashing use both
 * fields, and equals tolerates nulls through Intrinsics.areEqual.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class ForceUpdate extends UpdateCheckResult {
    public final String message;
    public final String downloadUrl;

    public ForceUpdate(String message, String downloadUrl) {
        this.message = message;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForceUpdate)) {
            return false;
        }
        ForceUpdate other = (ForceUpdate) o;
        String otherMessage = other.message;
        if (!Intrinsics.areEqual(this.message, otherMessage)) {
            return false;
        }
        if (!Intrinsics.areEqual(downloadUrl, other.downloadUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here because each is dereferenced; the hash is 31 times the
        // message hash plus the URL hash, the same two fields equals compares.
        int result = message.hashCode() * 31;
        return downloadUrl.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ForceUpdate(message=" + message + ", downloadUrl=" + downloadUrl + ")";
    }
}
