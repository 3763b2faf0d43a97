/*
 * Immutable pair of a path and a local id, each rejected when null at construction. Equality
 * compares both strings, and the hash combines their string hashes with a 31 multiplier.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class SavedFile {
    public final String path;
    public final String localId;
    public SavedFile(String path, String localId) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(localId, "localId");
        this.path = path;
        this.localId = localId;
    }
    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SavedFile o)) return false;
        if (!Intrinsics.areEqual(path, o.path)) return false;
        if (!Intrinsics.areEqual(localId, o.localId)) return false;
        return true;
    }
    @Override public int hashCode() {
        // Consistent with equals: instances with equal path and localId always hash alike.
        int r = path.hashCode(); r = r * 31 + localId.hashCode(); return r;
    }
    @Override public String toString() {
        return "SavedFile(path=" + path + ", localId=" + localId + ")";
    }
}
