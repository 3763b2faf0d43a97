/*
 * Handles cancelling the optional-update dialog: the activity's dialog-showing flag is cleared
 * and, if this listener was built with flag true, the update's latest version code is saved as
 * dismissed.
 */
package app.bridge;

import android.content.DialogInterface;

import com.velnenor.sentry.MainActivity;

import runtime.Checks;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final boolean flag;
    public final OptionalUpdate update;

    public UpdateCancelListener(MainActivity mainActivity, boolean z, OptionalUpdate optionalUpdate) {
        this.activity = mainActivity;
        this.flag = z;
        this.update = optionalUpdate;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        String str = MainActivity.ENTRY_URL;
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter("this$0", mainActivity);
        OptionalUpdate optionalUpdate = this.update;
        Checks.checkNotNullParameter("$update", optionalUpdate);
        // Cleared before the preference write, so the flag is reset even if prefs is uninitialised
        // and the lines below throw.
        mainActivity.updateDialogShowing = false;
        if (this.flag) {
            UpdatePrefs updatePrefs = mainActivity.prefs;
            if (updatePrefs != null) {
                updatePrefs.setDismissedUpdateCode(optionalUpdate.latestVersionCode);
            } else {
                Checks.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
        }
    }
}
