package common;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import com.velnenor.sentry.DiskCache;
import kotlin.io.FilesKt;

/** Helpers AppUtils reaches under this name. */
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

    /**
     * Links a download to the recording it came from: the recording's cached cover (if any) is
     * copied to the download's cover slot, {@code cache/download_thumbs/<hash of localId>.jpg},
     * which the download list and thumb.proxy/download-cover read.
     */
    public static void recordSource(Context context, String sourceKey, String localId) throws IOException {
        File cover = DiskCache.getCoverFile(context, sourceKey);
        if (!cover.isFile() || cover.length() <= 0) return;
        File target = new File(new File(context.getCacheDir(), "download_thumbs"), DiskCache.hashedName(localId.trim()) + ".jpg");
        FilesKt.copyTo(cover, target, true, 8192);
    }
}
