package view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** WindowCompat.setDecorFitsSystemWindows under the decompiled name (pre-API 30 caller). */
public final class WindowFitsLegacy {
    private WindowFitsLegacy() {}

    public static void setDecorFitsSystemWindows(Window window, boolean fits) {
        WindowCompat.setDecorFitsSystemWindows(window, fits);
    }
}
