package app.bridge;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.velnenor.sentry.MainActivity;

/**
 * Hands an update check's result to the activity on the UI thread (mode 2, the only mode built).
 */
public final class UiResultTask implements Runnable {
    public final MainActivity activity;
    public final UpdateCheckResult result;
    public final boolean manual;
    public final int mode;

    public UiResultTask(MainActivity activity, UpdateCheckResult result, boolean manual, int mode) {
        this.activity = activity;
        this.result = result;
        this.manual = manual;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode != 2) return;
        MainActivity a = activity;
        a.updateCheckRunning = false;
        if (result instanceof ForceUpdate) {
            // Blocked by a forced update: no later check, and a dialog that stays until the app is left.
            a.updateChecked = true;
            showForceUpdateDialog(a, (ForceUpdate) result);
            return;
        }
        a.hubGatePassed = true;
        OptionalUpdate update = result instanceof Proceed ? ((Proceed) result).update : null;
        if (update == null) return;
        if (manual) {
            a.showUpdateDialog(update, false);
        } else {
            a.pendingUpdate = update;
            a.showPendingUpdate();
        }
    }

    private static void showForceUpdateDialog(MainActivity a, ForceUpdate force) {
        if (a.isFinishing() || a.isDestroyed()) return;
        String downloadUrl = force.downloadUrl.trim();
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("需要升级")
                .setMessage(MainActivity.buildUpdateMessage(force.message, downloadUrl))
                .setCancelable(false)
                .setPositiveButton("去下载", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show so that pressing the button opens the link without closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> a.openExternalUrl(downloadUrl));
    }
}
