package jvm;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's intrinsics under the name the proxy files use: the null checks of {@link runtime.Checks}, plus areEqual. */
public final class Checks extends runtime.Checks {
    private Checks() {}

    public static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }
}
