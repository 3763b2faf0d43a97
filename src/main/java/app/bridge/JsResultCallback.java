package app.bridge;

import android.app.Activity;
import android.webkit.ValueCallback;

import app.camera.preview.TaskDispatcher;
import com.velnenor.sentry.MainActivity;

import g4.Checks;

import androidx.fragment.app.n0_2;

public final class JsResultCallback implements ValueCallback {
    public final MainActivity activity;
    public final n0_2 fragment;
    public JsResultCallback(MainActivity activity, n0_2 fragment) {
        this.activity = activity; this.fragment = fragment;
    }
    /**
     * Receives the string result of evaluated JavaScript. Anything other than exactly "true",
     * including null, dispatches task 15 with the fragment on the UI thread.
     */
    @Override public void onReceiveValue(Object value) {
        String v = (String) value;
        Activity act = this.activity;
        Checks.checkNotNullParameter("this$0", act);
        n0_2 frag = this.fragment;
        Checks.checkNotNullParameter("this$1", frag);
        if (!Checks.areEqual(v, "true")) {
            act.runOnUiThread(new TaskDispatcher(act, 15, frag));
        }
    }
}
