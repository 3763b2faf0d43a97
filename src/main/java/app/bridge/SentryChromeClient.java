/*
 * WebChromeClient that turns the page's alert() and confirm() into AlertDialogs on MainActivity;
 * both go through show, which differs only in whether a Cancel button is added.
 */
package app.bridge;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.velnenor.sentry.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * Shows the page's alert() and confirm() as dialogs. OK confirms the JsResult, Cancel cancels it; a dialog closed
 * any other way cancels it.
 */
public final class SentryChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public SentryChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return show(message, result, false);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return show(message, result, true);
    }

    private boolean show(String message, JsResult result, boolean withCancel) {
        // Returning false while the activity is finishing or destroyed hands the call back to the
        // WebView's default handling, since no dialog can be attached.
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        // Shared with both button listeners; the dismiss listener cancels the JsResult only while
        // this is still false.
        Ref.BooleanRef answered = new Ref.BooleanRef();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new JsResultClickListener(answered, result, 0));
        if (withCancel) builder.setNegativeButton("取消", new JsResultClickListener(answered, result, 1));
        builder.setOnDismissListener(d -> {
            if (!answered.element) result.cancel();
        });
        builder.show();
        return true;
    }
}
