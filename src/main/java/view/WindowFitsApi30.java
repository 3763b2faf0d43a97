package view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** WindowCompat.setDecorFitsSystemWindows, as the API 30+ branch calls it. */
public final class WindowFitsApi30 {
    private WindowFitsApi30() {}

    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }
}
