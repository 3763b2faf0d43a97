package runtime;

import androidx.camera.core.Logger;

/** Library helpers under the name the decompiled files use. */
public final class KotlinUtils {
    private KotlinUtils() {
    }

    public static void logDebug(String tag, String message) {
        Logger.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Logger.w(tag, message);
    }

    public static void closeFinally(java.io.Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
