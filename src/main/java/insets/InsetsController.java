package insets;

import android.view.Window;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import view.DecorViewWrapper;

/**
 * androidx.core's WindowInsetsControllerCompat under the decompiled names, which mislead:
 * showBars hides the system bars, syncBars lets a swipe show them for a while, and
 * setBehavior(types) shows the given bar types (7 = status, navigation and caption bars).
 */
public abstract class InsetsController {
    public Window window;
    public final DecorViewWrapper decor;

    protected InsetsController(Window window, DecorViewWrapper decor) {
        this.window = window;
        this.decor = decor;
    }

    /** Built on each call, since the API 30 variant is given its window after construction. */
    public final WindowInsetsControllerCompat compat() {
        return new WindowInsetsControllerCompat(window, decor.view);
    }

    public final void showBars() {
        compat().hide(WindowInsetsCompat.Type.systemBars());
    }

    public final void syncBars() {
        compat().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public final void setBehavior(int types) {
        compat().show(types);
    }
}
