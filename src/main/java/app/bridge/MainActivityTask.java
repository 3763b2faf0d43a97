/*
 * Runs one activity job per instance, with the mode and flag fixed at construction. The update
 * check pings the hub, saves the raw reply, then parses and verifies it, records a status string
 * in shared preferences, stamps the activity's last check time and posts the outcome to the UI
 * thread inside a UiResultTask. The display job sets the requested orientation and then either
 * hides or restores the system bars, choosing platform or legacy helpers by SDK level.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import com.velnenor.sentry.MainActivity;

import runtime.Checks;

import view.DecorViewWrapper;
import view.InsetsControllerApi30;
import view.InsetsControllerLegacy;
import view.WindowFitsApi30;
import view.WindowFitsLegacy;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import insets.InsetsController;

/**
 * Runs one of three {@link MainActivity} tasks, chosen by {@code mode}: applying the player
 * style, checking the hub for updates, or switching the orientation and system bars.
 */
public final class MainActivityTask implements Runnable {
    /**
     * 0 applies the player style, 1 runs the update check, and every other value takes the
     * orientation and system bar path.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Its meaning depends on mode: passed to applyEmbeddedPlayerStyle, forwarded unchanged to the
     * UiResultTask, or, when true, selecting the hidden-bars layout.
     */
    public final boolean flag;

    public MainActivityTask(MainActivity mainActivity, boolean z, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.flag = z;
    }

    @Override
    public final void run() {
        InsetsController controller;
        int i = this.mode;
        boolean z = this.flag;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                String str = MainActivity.ENTRY_URL;
                Checks.checkNotNullParameter("this$0", mainActivity);
                mainActivity.applyEmbeddedPlayerStyle(z);
                return;
            case 1:
                String str2 = MainActivity.ENTRY_URL;
                Checks.checkNotNullParameter("this$0", mainActivity);
                UpdateParser updateParser = UpdateParser.INSTANCE;
                Context applicationContext = mainActivity.getApplicationContext();
                Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
                // The raw response is cut to its first 2000 characters and is stored with a
                // wall-clock time before parsing, so a record exists even if parsing or
                // verification fails.
                String pingServer = PingClient.pingServer(applicationContext);
                Context applicationContext2 = applicationContext.getApplicationContext();
                Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext2);
                // Mode 0 opens the preferences file as private to the app; each branch below opens
                // the same file by name again.
                SharedPreferences sharedPreferences = applicationContext2.getSharedPreferences("velnenor_sentry_prefs", 0);
                Checks.checkNotNullExpressionValue("getSharedPreferences(...)", sharedPreferences);
                sharedPreferences.edit().putString("hub_last_ping", StringsKt.take(pingServer, 2000)).putLong("hub_last_ping_at", System.currentTimeMillis()).apply();
                JSONObject response = UpdateParser.parseResponse(pingServer);
                UpdateCheckResult result;
                // A null parse result sets status ping_failed and still yields Proceed with no
                // update, so a failed ping does not lead to a forced update.
                if (response == null) {
                    result = new Proceed(null);
                    Context applicationContext3 = applicationContext.getApplicationContext();
                    Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext3);
                    SharedPreferences sharedPreferences2 = applicationContext3.getSharedPreferences("velnenor_sentry_prefs", 0);
                    Checks.checkNotNullExpressionValue("getSharedPreferences(...)", sharedPreferences2);
                    sharedPreferences2.edit().putString("hub_gate_status", "ping_failed").putString("hub_last_ping", StringsKt.take(pingServer, 2000)).putLong("hub_last_ping_at", System.currentTimeMillis()).apply();
                } else if (!UpdateParser.verifySignature(updateParser, response)) {
                    Context applicationContext4 = applicationContext.getApplicationContext();
                    Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext4);
                    SharedPreferences sharedPreferences3 = applicationContext4.getSharedPreferences("velnenor_sentry_prefs", 0);
                    Checks.checkNotNullExpressionValue("getSharedPreferences(...)", sharedPreferences3);
                    sharedPreferences3.edit().putString("hub_gate_status", "bad_signature").putString("hub_last_ping", StringsKt.take(pingServer, 2000)).putLong("hub_last_ping_at", System.currentTimeMillis()).apply();
                    result = new Proceed(null);
                } else {
                    Context applicationContext5 = applicationContext.getApplicationContext();
                    Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext5);
                    SharedPreferences sharedPreferences4 = applicationContext5.getSharedPreferences("velnenor_sentry_prefs", 0);
                    Checks.checkNotNullExpressionValue("getSharedPreferences(...)", sharedPreferences4);
                    sharedPreferences4.edit().putString("hub_gate_status", "ok").putString("hub_last_ping", StringsKt.take(pingServer, 2000)).putLong("hub_last_ping_at", System.currentTimeMillis()).apply();
                    // Only a verified reply with both needUpdate and force true forces an update;
                    // optBoolean reads a missing key as false, so needUpdate true with force
                    // absent goes to parseUpdate instead.
                    if (response.optBoolean("needUpdate") && response.optBoolean("force")) {
                        // A fixed default message is used when the reply has no message field, and
                        // the download URL falls back to an empty string.
                        String message = response.optString("message", "\u5f53\u524d\u7248\u672c\u8fc7\u65e7\uff0c\u8bf7\u5347\u7ea7\u540e\u7ee7\u7eed\u4f7f\u7528\u3002");
                        Checks.checkNotNullExpressionValue("optString(...)", message);
                        String downloadUrl = response.optString("downloadUrl", "");
                        Checks.checkNotNullExpressionValue("optString(...)", downloadUrl);
                        result = new ForceUpdate(message, downloadUrl);
                    } else {
                        OptionalUpdate update = UpdateParser.parseUpdate(response);
                        result = new Proceed(update);
                    }
                }
                // Stamped after every branch, failures included, using the monotonic clock rather
                // than the wall-clock time written to preferences.
                mainActivity.lastUpdateCheckTime = SystemClock.elapsedRealtime();
                // The result and the flag go to a UiResultTask built with mode 2 and run through
                // runOnUiThread.
                mainActivity.runOnUiThread(new UiResultTask(mainActivity, result, z, 2));
                return;
            default:
                String str3 = MainActivity.ENTRY_URL;
                Checks.checkNotNullParameter("this$0", mainActivity);
                // In the platform's ActivityInfo constants, 6 is sensor landscape and 1 is
                // portrait, so true turns the screen sideways.
                mainActivity.setRequestedOrientation(z ? 6 : 1);
                Window window = mainActivity.getWindow();
                View decorView = mainActivity.getWindow().getDecorView();
                DecorViewWrapper decorViewWrapper = new DecorViewWrapper(decorView);
                // From SDK 30 the wrapper uses the window's own insets controller; below that a
                // legacy wrapper works from the window and decor view.
                if (Build.VERSION.SDK_INT >= 30) {
                    InsetsControllerApi30 insetsControllerApi30 = new InsetsControllerApi30(window.getInsetsController(), decorViewWrapper);
                    insetsControllerApi30.window = window;
                    controller = insetsControllerApi30;
                } else {
                    controller = new InsetsControllerLegacy(window, decorViewWrapper);
                }
                // True stops the decor from fitting the system bars, so content can draw under
                // them, then calls hideSystemBars and showTransientBarsBySwipe on the controller;
                // false makes the decor fit the bars again before calling show.
                if (z) {
                    Window window2 = mainActivity.getWindow();
                    if (Build.VERSION.SDK_INT >= 30) {
                        WindowFitsApi30.setDecorFitsSystemWindows(window2, false);
                    } else {
                        WindowFitsLegacy.setDecorFitsSystemWindows(window2, false);
                    }
                    controller.hideSystemBars();
                    controller.showTransientBarsBySwipe();
                } else {
                    Window window3 = mainActivity.getWindow();
                    if (Build.VERSION.SDK_INT >= 30) {
                        WindowFitsApi30.setDecorFitsSystemWindows(window3, true);
                    } else {
                        WindowFitsLegacy.setDecorFitsSystemWindows(window3, true);
                    }
                    controller.show(7);
                }
                return;
        }
    }
}
