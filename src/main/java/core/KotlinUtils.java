package core;

import java.io.Closeable;
import java.io.Reader;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

/** kotlin-stdlib's closeFinally, readText and listOf under the decompiled name; each hands on to it. */
public final class KotlinUtils {
    private KotlinUtils() {}

    public static void closeFinally(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }

    public static String readText(Reader reader) { return TextStreamsKt.readText(reader); }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) { return CollectionsKt.listOf(elements); }
}
