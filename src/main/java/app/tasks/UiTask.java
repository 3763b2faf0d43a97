package app.tasks;

import com.velnenor.sentry.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * MainActivity's UI-thread runnables, told apart by mode. 17 (runOnUiThreadAndWait): runs the action, puts its
 * result (or a failure JSON) in the holder and counts the latch down. 18 (callJsFunction): calls
 * {@code window.fn(json)} in the WebView when the page defines fn.
 */
public final class UiTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    public UiTask(Object first, Object second, Object third, int mode) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (mode == 17) {
            Ref.ObjectRef<Object> holder = (Ref.ObjectRef<Object>) first;
            try {
                holder.element = ((Function0<String>) second).invoke();
            } catch (Throwable error) {
                try {
                    holder.element = new JSONObject()
                            .put("success", false)
                            .put("message", error.getMessage() != null ? error.getMessage() : "操作失败")
                            .toString();
                } catch (Exception ignored) {
                    // put with a string key and a plain value does not throw
                }
            } finally {
                ((CountDownLatch) third).countDown();
            }
        } else {
            MainActivity activity = (MainActivity) first;
            String fn = (String) second;
            activity.webView.evaluateJavascript("window." + fn + "&&window." + fn + "(" + third + ")", null);
        }
    }
}
