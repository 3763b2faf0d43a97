/*
 * Handles a button press on the optional-update dialog. The pressed button index is not read: both
 * modes clear the activity's dialog-showing flag and, when flag is true, store the update's latest
 * version code as dismissed through the activity's prefs.
 */
package app.bridge;

import android.content.DialogInterface;

import com.velnenor.sentry.MainActivity;

import runtime.Checks;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean flag;
    /**
     * Mode 0 and any other value lead to the same steps, so the value only tells instances apart.
     */
    public final int mode;
    public final OptionalUpdate update;

    public UpdateDialogClickListener(MainActivity mainActivity, boolean z, OptionalUpdate optionalUpdate, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.flag = z;
        this.update = optionalUpdate;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.mode;
        boolean z = this.flag;
        OptionalUpdate optionalUpdate = this.update;
        MainActivity mainActivity = this.activity;
        switch (i2) {
            case 0:
                String str = MainActivity.ENTRY_URL;
                Checks.checkNotNullParameter("this$0", mainActivity);
                Checks.checkNotNullParameter("$update", optionalUpdate);
                // The flag is cleared before prefs is read, so it stays reset even when the
                // uninitialised-prefs path below throws.
                mainActivity.updateDialogShowing = false;
                // With flag false the press only clears the showing flag, and the stored dismissed
                // version is left as it was.
                if (z) {
                    UpdatePrefs updatePrefs = mainActivity.prefs;
                    if (updatePrefs != null) {
                        updatePrefs.setDismissedUpdateCode(optionalUpdate.latestVersionCode);
                        return;
                    } else {
                        // An unset prefs field ends in an exception here rather than skipping the
                        // write.
                        Checks.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                }
                return;
            default:
                String str2 = MainActivity.ENTRY_URL;
                Checks.checkNotNullParameter("this$0", mainActivity);
                Checks.checkNotNullParameter("$update", optionalUpdate);
                mainActivity.updateDialogShowing = false;
                if (z) {
                    UpdatePrefs updatePrefs2 = mainActivity.prefs;
                    if (updatePrefs2 != null) {
                        updatePrefs2.setDismissedUpdateCode(optionalUpdate.latestVersionCode);
                        return;
                    } else {
                        Checks.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                }
                return;
        }
    }
}
