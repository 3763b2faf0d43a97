/*
 * Clears the activity's update-dialog-showing flag whenever the dialog is dismissed, whatever the
 * reason. Unlike the cancel and click listeners, it writes nothing to prefs.
 */
package app.bridge;

import android.content.DialogInterface;

import com.velnenor.sentry.MainActivity;

import runtime.Checks;

public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public UpdateDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        String str = MainActivity.ENTRY_URL;
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter("this$0", mainActivity);
        mainActivity.updateDialogShowing = false;
    }
}
