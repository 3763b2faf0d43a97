/*
 * Static pass-throughs that reorder arguments for Kotlin's Intrinsics, which take the value first;
 * several pairs call the same intrinsic under two names.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's null-check intrinsics with the name or expression first and the value second, each handed on to
 * {@link Intrinsics}.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * Throws when value is null, naming the parameter in the message; returns silently otherwise.
     */
    public static void checkNotNullParameter(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkParameter(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkExpression(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /**
     * Always throws, as Kotlin does when a lateinit property is read before it has been set.
     */
    public static void throwUninitializedPropertyAccessException(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    public static void throwUninitialized(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
