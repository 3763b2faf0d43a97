package app.bridge;

import android.app.Activity;
import android.view.View;

/** Click listener by mode; mode 0 (the player toolbar's back arrow) finishes the activity. */
public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public ClickHandler(int mode, Activity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (mode == 0) {
            activity.finish();
        }
    }
}
