package view;

import android.view.WindowInsetsController;

import insets.InsetsController;

/** API 30+ variant; the caller sets window after construction. The platform controller is kept only for reference. */
public final class InsetsControllerApi30 extends InsetsController {
    public final WindowInsetsController platform;

    public InsetsControllerApi30(WindowInsetsController platform, DecorViewWrapper decor) {
        super(null, decor);
        this.platform = platform;
    }
}
