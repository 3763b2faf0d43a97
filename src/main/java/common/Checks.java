/*
 * Java-callable wrappers that take the name or expression before the value and pass both, swapped,
 * to Kotlin's Intrinsics, plus pass-throughs to kotlin.io's writeBytes and Guava's Objects.equal;
 * no method keeps state.
 */
package common;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

/** Kotlin intrinsics and small library helpers, name first as AppUtils calls them. */
public final class Checks {
    private Checks() {
    }

    public static void checkNotNullResult(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void writeBytes(File file, byte[] bytes) {
        FilesKt.writeBytes(file, bytes);
    }

    /**
     * True when both are null or a.equals(b), as Guava's Objects.equal defines it.
     */
    public static boolean equal(Object a, Object b) {
        return com.google.common.base.Objects.equal(a, b);
    }
}
