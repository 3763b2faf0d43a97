/*
 * Immutable value for a resolved upstream endpoint, holding host, port, auth string and whether
 * TLS is used, with value equality over all four fields and a baseUrl built from them.
 */
package app.proxy;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ResolvedConnection {

    public final String auth;

    public final String host;

    public final int port;

    public final boolean secure;

    public ResolvedConnection(String str, int i, String str2, boolean z) {
        Intrinsics.checkNotNullParameter(str, "host");
        Intrinsics.checkNotNullParameter(str2, "auth");
        this.host = str;
        this.port = i;
        this.auth = str2;
        this.secure = z;
    }

    /** {@code ssl} is the name the bridge reads {@link #secure} under. */
    public final boolean getSsl() {
        return this.secure;
    }

    public final String baseUrl() {
        String str = this.host;
        Intrinsics.checkNotNullParameter(str, "host");
        String string = StringsKt.trim(str).toString();
        String str2 = "127.0.0.1";
        if (string.length() == 0) {
            string = str2;
        }
        int coerceIn = RangesKt.coerceIn(this.port, 1, 65535);
        if (this.secure) {
            str2 = "https";
        } else {
            str2 = "http";
        }
        return str2 + "://" + string + ":" + coerceIn;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolvedConnection)) {
            return false;
        }
        ResolvedConnection resolvedConnection = (ResolvedConnection) obj;
        // Compares the untrimmed host, so hosts differing only in surrounding spaces are unequal
        // even though baseUrl gives them the same URL.
        if (!Intrinsics.areEqual(this.host, resolvedConnection.host)) {
            return false;
        }
        if (this.port != resolvedConnection.port) {
            return false;
        }
        if (!Intrinsics.areEqual(this.auth, resolvedConnection.auth)) {
            return false;
        }
        if (this.secure != resolvedConnection.secure) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Expands to ((host*31 + port)*31 + auth)*31 + secure, a 31-multiplier chain over the same
        // fields equals compares, so equal objects hash alike.
        return Boolean.hashCode(this.secure) +
                ((Integer.hashCode(this.port) + (this.host.hashCode() * 31)) *
                        31 + this.auth.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "ResolvedConnection(host=" + this.host + ", port=" + this.port +
                ", auth=" + this.auth + ", secure=" + this.secure + ")";
    }
}
