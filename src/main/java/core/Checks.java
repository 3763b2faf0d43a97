package core;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's Intrinsics.areEqual under the decompiled name. */
public final class Checks {
    private Checks() {}

    public static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }
}
