/*
 * A single static call forwarding to androidx.core's WindowCompat.setDecorFitsSystemWindows; false
 * lets content draw behind the system bars.
 */
package view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** WindowCompat.setDecorFitsSystemWindows, as the pre-API 30 branch calls it. */
public final class WindowFitsLegacy {
    private WindowFitsLegacy() {}

    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }
}
