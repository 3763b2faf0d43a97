/*
 * Kotlin-style no-argument task with two shared instances. PIXEL_COPY returns a new Handler bound
 * to a freshly started HandlerThread. STOP_PLAYER stops the P2P manager singleton and returns a
 * success JSON string.
 */
package app.bridge;

import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.sentry.gonc.P2PManager;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Creates the pixel-copy handler (mode 0) or stops the P2P manager (mode 1). */
public final class WorkerTask extends Lambda implements Function0 {
    public static final WorkerTask PIXEL_COPY   = new WorkerTask(0);
    public static final WorkerTask STOP_PLAYER  = new WorkerTask(1);
    public final int mode;
    public WorkerTask(int mode) { super(0); this.mode = mode; }

    @Override
    public Object invoke() {
        // Each invoke starts another HandlerThread whose looper keeps it alive, so invoking twice
        // leaves two threads running.
        try { switch (mode) { case 0 -> { HandlerThread t = new HandlerThread("sentry-pixel-copy"); t.start();
                return new Handler(t.getLooper()); }
            // Every mode other than 0 lands here.
            default -> { P2PManager.INSTANCE.stop();
                String payload = new JSONObject().put("success", true).toString();
                Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
            return payload; }
        } } catch (Throwable t) { throw sneakyThrow(t); }
    }

    // Rethrows checked exceptions unchanged, as Kotlin does.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
