package view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** WindowCompat.setDecorFitsSystemWindows under the decompiled name (API 30+ caller). */
public final class WindowFitsApi30 {
    private WindowFitsApi30() {}

    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }
}
