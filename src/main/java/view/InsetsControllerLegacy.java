package view;

import android.view.Window;

import insets.InsetsController;

/** Pre-API 30 variant of the insets controller. */
public final class InsetsControllerLegacy extends InsetsController {
    public InsetsControllerLegacy(Window window, DecorViewWrapper decor) {
        super(window, decor);
    }
}
