package app.bridge;

import com.velnenor.sentry.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * MainActivity's no-argument callbacks, told apart by mode: 4 tells the page of a tap on the embedded player, 5 of
 * its first frame; 6 and 9 hand out serverConnection under serverLock; 7 (page finished) does nothing; 8 recreates
 * the activity after the WebView's render process is gone.
 */
public final class BridgeCallable extends Lambda implements Function0 {
    public final MainActivity activity;
    public final int mode;

    public BridgeCallable(MainActivity activity, int mode) {
        super(0);
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        switch (mode) {
            case 4:
                activity.callJsFunction("onEmbeddedNativePlayerTap", "{}");
                return Unit.INSTANCE;
            case 5:
                activity.callJsFunction("onEmbeddedNativePlayerFirstFrame", "{}");
                return Unit.INSTANCE;
            case 6:
            case 9:
                synchronized (activity.serverLock) {
                    return activity.serverConnection;
                }
            case 8:
                // The dead WebView cannot be reused; onDestroy destroys it and onCreate builds a new one.
                activity.recreate();
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }
}
