package app.bridge;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the one live-stream recording: PlayerBridgeTask mode 2 claims it and starts the
 * copying thread (app.runtime.TaskRunnable mode 7), stop ends it, and MainActivity.onDestroy
 * stops it and deletes an unfinished file.
 */
public final class LiveRecorder {
    public final Context context;
    /** True while a recording runs; the copying thread clears it when it ends. */
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public volatile Thread thread;
    public volatile Uri uri;
    public volatile String fileName = "";
    public volatile String lastError = "";

    public LiveRecorder(Context context) {
        this.context = context;
    }

    /**
     * Asks the copying thread to finish, waits up to 2 s for it and keeps the file. Replies with
     * the file name, plus lastError when the copy failed.
     */
    public String stop() throws InterruptedException, JSONException {
        if (!recording.getAndSet(false)) {
            return new JSONObject().put("success", false).put("message", "当前未在录制").toString();
        }
        Thread t = thread;
        if (t != null) {
            t.join(2000L);
        }
        thread = null;
        JSONObject reply = new JSONObject().put("success", true).put("fileName", fileName);
        String error = lastError;
        if (error != null && !error.isEmpty()) {
            reply.put("lastError", error);
        }
        return reply.toString();
    }
}
