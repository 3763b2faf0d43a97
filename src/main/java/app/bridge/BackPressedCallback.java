package app.bridge;

import androidx.activity.OnBackPressedCallback;

import com.velnenor.sentry.MainActivity;

/**
 * MainActivity's back-press callback. It asks the page first through {@code window.__onBackPressed()}; unless the
 * page answers true, JsResultCallback runs TaskDispatcher 15 (WebView history, else the system back).
 */
public final class BackPressedCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressedCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.webView.evaluateJavascript(
                "(function(){try{return !!(window.__onBackPressed&&window.__onBackPressed());}catch(e){return false;}})()",
                new JsResultCallback(activity, this));
    }
}
