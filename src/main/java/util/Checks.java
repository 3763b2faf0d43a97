package util;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base of the update check's results ({@code app.bridge.Proceed}, {@code app.bridge.ForceUpdate}),
 * which the decompiler named like the intrinsics class; it also carries {@code areEqual}.
 */
public abstract class Checks extends runtime.Checks {
    protected Checks() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }
}
