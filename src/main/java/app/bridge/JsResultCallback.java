package app.bridge;

import android.app.Activity;
import android.webkit.ValueCallback;

import app.camera.preview.TaskDispatcher;
import com.velnenor.sentry.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class JsResultCallback implements ValueCallback {
    public final MainActivity activity;
    public final BackPressedCallback callback;
    public JsResultCallback(MainActivity activity, BackPressedCallback callback) {
        this.activity = activity; this.callback = callback;
    }
    /**
     * Receives the string result of evaluated JavaScript. Anything other than exactly "true",
     * including null, dispatches task 15 with the callback on the UI thread.
     */
    @Override public void onReceiveValue(Object value) {
        String v = (String) value;
        Activity act = this.activity;
        Intrinsics.checkNotNullParameter(act, "this$0");
        BackPressedCallback callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "this$1");
        if (!Intrinsics.areEqual(v, "true")) {
            act.runOnUiThread(new TaskDispatcher(act, 15, callback));
        }
    }
}
