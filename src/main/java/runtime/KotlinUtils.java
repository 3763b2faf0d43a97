package runtime;

import androidx.camera.core.Logger;

/** camera-core's Logger and kotlin's closeFinally, as the preview and task code call them. */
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
