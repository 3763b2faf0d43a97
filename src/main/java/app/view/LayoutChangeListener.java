package app.view;

import android.view.View;

import app.bridge.PlayerScreen;

/**
 * Watches the player container and view (mode 2, the only one used): when a view's size changes,
 * the player's zoom and crop are applied again through postTapAction.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final PlayerScreen screen;

    public LayoutChangeListener(int mode, PlayerScreen screen) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            screen.errorCount = 0;
            screen.postTapAction();
        }
    }
}
