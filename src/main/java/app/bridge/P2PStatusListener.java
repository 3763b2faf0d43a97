/*
 * Forwards P2P status changes to the web page through the activity's onP2PStatusChange function.
 */
package app.bridge;

import com.velnenor.sentry.MainActivity;
import com.velnenor.sentry.gonc.P2PManager;

public final class P2PStatusListener extends P2PManager.CallBack {
    public final MainActivity activity;

    public P2PStatusListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onStatusChange(P2PManager.P2PStatus status, String msg) {
        // Only msg is turned into JSON by the P2PManager singleton; the status argument is not
        // used.
        String statusJson = P2PManager.INSTANCE.toStatusJson(msg);
        this.activity.callJsFunction("onP2PStatusChange", statusJson);
    }
}
