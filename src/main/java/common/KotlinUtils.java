/*
 * Static pass-throughs to camera-core's Logger at warning, error and info level, keeping tag
 * before message; the error variant also forwards the throwable.
 */
package common;

/** camera-core's {@link androidx.camera.core.Logger} calls AppUtils makes. */
public final class KotlinUtils {
    private KotlinUtils() {}

    public static void logWarning(String tag, String message) {
        androidx.camera.core.Logger.w(tag, message);
    }

    public static void logError(String tag, String message, Throwable t) {
        androidx.camera.core.Logger.e(tag, message, t);
    }

    public static void logInfo(String tag, String message) {
        androidx.camera.core.Logger.i(tag, message);
    }
}
