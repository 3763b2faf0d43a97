package g4;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's null-check intrinsics under the decompiled name, name or expression first (as the callers pass them). */
public final class Checks {
    private Checks() {}

    public static void checkNotNullParameter(String name, Object value) { Intrinsics.checkNotNullParameter(value, name); }

    public static void checkNotNullExpressionValue(String expression, Object value) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static void checkNotNull(Object value) { Intrinsics.checkNotNull(value); }

    public static void throwUninitializedPropertyAccessException(String name) { Intrinsics.throwUninitializedPropertyAccessException(name); }

    public static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }
}
