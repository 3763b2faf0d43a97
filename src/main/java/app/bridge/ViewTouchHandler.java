/*
 * Turns touches on a view into PlayerScreen taps, one per finger lift, with both mode values
 * behaving alike.
 */
package app.bridge;

import android.view.MotionEvent;
import android.view.View;

import runtime.Checks;

public final class ViewTouchHandler implements View.OnTouchListener {
    public final int mode;
    public final PlayerScreen owner;

    public ViewTouchHandler(PlayerScreen playerScreen, int i) {
        this.mode = i;
        this.owner = playerScreen;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                Checks.checkNotNullParameter("this$0", this.owner);
                // Action 1 is MotionEvent.ACTION_UP, so down and move events produce no tap.
                if (motionEvent.getAction() == 1) {
                    this.owner.onTap();
                }
                // Returning true consumes every event, so the view's own touch and click handling
                // does not run.
                return true;
            default:
                Checks.checkNotNullParameter("this$0", this.owner);
                if (motionEvent.getAction() == 1) {
                    this.owner.onTap();
                }
                return true;
        }
    }
}
