package insets;

import android.view.Window;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import view.DecorViewWrapper;

/**
 * The activity's system-bar controls, each a call on androidx.core's WindowInsetsControllerCompat:
 * hideSystemBars, showTransientBarsBySwipe (a swipe shows them for a while), and show(types)
 * (7 = status, navigation and caption bars).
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

    public final void hideSystemBars() {
        compat().hide(WindowInsetsCompat.Type.systemBars());
    }

    public final void showTransientBarsBySwipe() {
        compat().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public final void show(int types) {
        compat().show(types);
    }
}
