/*
 * Forwards every click on a view to the owning PlayerScreen's onTap; both mode values take the
 * same path, so mode only tells instances apart.
 */
package app.bridge;

import android.view.View;

import runtime.Checks;

public final class ViewClickHandler implements View.OnClickListener {
    public final int mode;
    public final PlayerScreen owner;

    public ViewClickHandler(PlayerScreen playerScreen, int i) {
        this.mode = i;
        this.owner = playerScreen;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Checks.checkNotNullParameter("this$0", this.owner);
                this.owner.onTap();
                return;
            default:
                Checks.checkNotNullParameter("this$0", this.owner);
                this.owner.onTap();
                return;
        }
    }
}
