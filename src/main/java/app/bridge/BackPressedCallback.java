package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import app.bridge.JsResultCallback;

import com.velnenor.sentry.MainActivity;

/**
 * App code under an R8 name (not part of the fragment library): MainActivity's back-press callback. It asks the page
 * first through {@code window.__onBackPressed()}; unless the page answers true, JsResultCallback runs
 * TaskDispatcher 15 (WebView history, else the system back).
 */
public final class n0_2 extends OnBackPressedCallback {
    public final MainActivity activity;

    public n0_2(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.webView.evaluateJavascript(
                "(function(){try{return !!(window.__onBackPressed&&window.__onBackPressed());}catch(e){return false;}})()",
                new JsResultCallback(activity, this));
    }

    /** setEnabled under the name TaskDispatcher calls. */
    public final void a(boolean enabled) {
        setEnabled(enabled);
    }
}
