package jvm;

import java.io.Closeable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

/** kotlin.LazyKt.lazy and kotlin.io's closeFinally under the name the proxy files use. */
public final class KotlinUtils {
    private KotlinUtils() {}

    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) { return LazyKt.lazy(initializer); }

    public static void closeFinally(Closeable c, Throwable cause) { CloseableKt.closeFinally(c, cause); }
}
