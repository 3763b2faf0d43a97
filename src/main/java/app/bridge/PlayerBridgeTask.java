/*
 * Runs one page request against the activity's embedded player screen or its live recorder and
 * returns a JSON string holding "success" and, on failure, a "message". The mode set at
 * construction picks the branch, and any mode outside 0-3 falls through to the layout branch. The
 * payload is JSON for the snapshot and layout branches and a plain URL or source string otherwise.
 * Modes 1 and 3 turn exceptions into failure JSON. JSON parse errors in mode 0, and in the layout
 * branch when a screen exists, escape compute through sneakyThrow.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.velnenor.sentry.MainActivity;

import app.runtime.TaskRunnable;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/* Bridge actions on the embedded player, selected by mode:
 *   0 → capture a snapshot
 *   1 → start native playback
 *   2 → start recording the live stream
 *   3 → switch the live stream
 *   4 → lay the player frame over its slot in the web page
 */
public final class PlayerBridgeTask extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final String payload;

    public PlayerBridgeTask(MainActivity activity, String payload, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * Shorthand for mode 4, the layout branch, taking its arguments in the other order.
     */
    public PlayerBridgeTask(String payload, MainActivity activity) {
        super(0);
        this.mode = 4;
        this.payload = payload;
        this.activity = activity;
    }

    public final String compute() {
        try {
            switch (mode) {
                case 0 -> { // capture a snapshot
                    PlayerScreen sc = activity.embeddedPlayer;
                    String s;
                    // Without a screen the payload is not parsed and a fixed failure message is
                    // returned.
                    if (sc == null) {
                        s = new JSONObject().put("success", false).put("message", "暂无播放画面").toString();
                        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
                    } else {
                        // The payload must be a JSON object here, or the parse error propagates.
                        // Missing keys default to a 1920 max edge and a crop with origin 0,0 and
                        // size 1,1. The string snapshot returns becomes the result unchanged.
                        JSONObject o = new JSONObject(payload);
                        s = sc.snapshot(o.optInt("maxEdge", 1920),
                                (float) o.optDouble("cropOriginX", 0.0),
                                (float) o.optDouble("cropOriginY", 0.0),
                                (float) o.optDouble("cropSizeX", 1.0),
                                (float) o.optDouble("cropSizeY", 1.0));
                    }
                    return s;
                }
                case 1 -> { // start native playback
                    String s;
                    try {
                        PlayerScreen sc = activity.embeddedPlayer;
                        if (sc != null) {
                            sc.loadUrl(payload);
                        }
                        // Flagged active even when no screen exists, but only after loadUrl
                        // returned without throwing.
                        activity.setNativePlayerActive(true);
                        s = new JSONObject().put("success", true).toString();
                        Intrinsics.checkNotNull(s);
                    } catch (Exception e) {
                        JSONObject o = new JSONObject().put("success", false);
                        String msg = e.getMessage();
                        // A null exception message is replaced by a fixed fallback text.
                        s = o.put("message", msg == null ? "原生播放启动失败" : msg).toString();
                        Intrinsics.checkNotNull(s);
                    }
                    return s;
                }
                case 2 -> { // start recording the live stream
                    Uri uri = null;
                    // A null recorder skips the whole block and ends at the fixed failure message
                    // after it.
                    LiveRecorder recorder = activity.liveRecorder;
                    String s;
                    if (recorder != null) {
                        String url = payload;
                        Intrinsics.checkNotNullParameter(url, "url");
                        JSONObject o;
                        // compareAndSet claims the recording slot atomically, so a second request
                        // fails without touching the running recording. Each later failure path
                        // sets the flag back to false so a retry can claim it; the success path
                        // leaves it true.
                        if (!recorder.recording.compareAndSet(false, true)) {
                            o = new JSONObject().put("success", false)
                                    .put("message", "\u5df2\u5728\u5f55\u5236\u4e2d");
                            Intrinsics.checkNotNullExpressionValue(o, "put(...)");
                        } else if (StringsKt.isBlank(url)) {
                            recorder.recording.set(false);
                            o = new JSONObject().put("success", false)
                                    .put("message", "\u65e0\u6548\u5730\u5740");
                            Intrinsics.checkNotNullExpressionValue(o, "put(...)");
                        } else {
                            // Locale.US keeps ASCII digits in the timestamp whatever the device
                            // locale; two starts within the same second produce the same display
                            // name.
                            recorder.fileName = "live_"
                                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".flv";
                            recorder.lastError = "";
                            ContentResolver contentResolver = recorder.context.getContentResolver();
                            ContentValues values = new ContentValues();
                            // These keys are the MediaStore display-name and MIME-type column
                            // names.
                            values.put("_display_name", recorder.fileName);
                            values.put("mime_type", "video/x-flv");
                            // From API 29, is_pending hides the new entry from other apps while
                            // the flag is set; the relative-path column and the primary volume's
                            // name exist from that API on too.
                            if (Build.VERSION.SDK_INT >= 29) {
                                values.put("relative_path", Environment.DIRECTORY_MOVIES + "/\u5b88\u671b");
                                values.put("is_pending", Integer.valueOf(1));
                            }
                            // On API 29+ the primary external volume is addressed by name; older
                            // releases use the legacy external video collection.
                            Uri contentUri = Build.VERSION.SDK_INT >= 29 ? MediaStore.Video.Media.getContentUri("external_primary") : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            try {
                                // An insert exception is swallowed, leaving uri null, so it is
                                // handled exactly like a null insert result.
                                uri = contentResolver.insert(contentUri, values);
                            } catch (Exception ignored) {}
                            if (uri == null) {
                                recorder.recording.set(false);
                                o = new JSONObject().put("success", false)
                                        .put("message", "\u65e0\u6cd5\u521b\u5efa\u5f55\u50cf\u6587\u4ef6");
                                Intrinsics.checkNotNullExpressionValue(o, "put(...)");
                            } else {
                                recorder.uri = uri;
                                // Recording runs on its own thread through TaskRunnable mode 7.
                                // Success here means only that the thread started, not that data
                                // was written; recorder.uri is set before the start.
                                Thread thread = new Thread(new TaskRunnable(recorder, url, contentResolver, uri, 7));
                                thread.setName("LiveStreamRecorder");
                                thread.start();
                                recorder.thread = thread;
                                o = new JSONObject().put("success", true);
                                Intrinsics.checkNotNullExpressionValue(o, "put(...)");
                            }
                        }
                        s = o.toString();
                    } else {
                        s = null;
                    }
                    // Reached only when the recorder was null.
                    if (s == null) {
                        s = new JSONObject().put("success", false).put("message", "\u5f55\u5236\u4e0d\u53ef\u7528")
                                .toString();
                        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
                    }
                    return s;
                }
                case 3 -> { // switch the live stream
                    String s;
                    try {
                        PlayerScreen sc = activity.embeddedPlayer;
                        if (sc != null) {
                            // With no screen the call is skipped and success is still reported;
                            // switchSource exceptions become failure JSON below.
                            sc.switchSource(payload);
                        }
                        s = new JSONObject().put("success", true).toString();
                        Intrinsics.checkNotNull(s);
                    } catch (Exception e) {
                        JSONObject o = new JSONObject().put("success", false);
                        String msg = e.getMessage();
                        s = o.put("message", msg == null ? "切换实时流失败" : msg).toString();
                        Intrinsics.checkNotNull(s);
                    }
                    return s;
                }
                default -> { // lay the player frame over its slot in the web page
                    String json = payload;
                    try {
                        // Any exception in this block, including a parse error or the webView
                        // check below, leaves json as the raw payload.
                        JSONObject jo = new JSONObject(json);
                        // JS measures the slot in web view coordinates; add the web view's offset
                        // within its parent so the FrameLayout overlay aligns.
                        View webInner = activity.webView;
                        // The thrown UninitializedPropertyAccessException is a RuntimeException,
                        // so the catch below absorbs it and the offsets are simply left out.
                        if (webInner == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        ViewParent parent = webInner.getParent();
                        // With no View parent the offsets are omitted and later default to 0.
                        View host = parent instanceof View v ? v : null;
                        if (host != null) {
                            int[] host0 = new int[2]; int[] host1 = new int[2];
                            View wv = activity.webView;
                            if (wv == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                            wv.getLocationInWindow(host0);
                            host.getLocationInWindow(host1);

                            // Offsets are window-location differences in device pixels: a web view
                            // at y 200 and a parent at y 56 give webY 144, which is added below
                            // without density scaling.
                            jo.put("webX", (double) (host0[0] - host1[0]));
                            jo.put("webY", (double) (host0[1] - host1[1]));
                        }
                        json = jo.toString();
                    } catch (Exception ignored) {}
                    Intrinsics.checkNotNull(json);

                    PlayerScreen sc = activity.embeddedPlayer;
                    if (sc != null) {
                        // If the payload was not valid JSON, this parse throws and the exception
                        // leaves compute.
                        JSONObject p = new JSONObject(json);
                        FrameLayout frame = sc.container;
                        // Page values are multiplied by density: width 320 at density 3 becomes
                        // 960 px, and max holds a missing or zero width at 1 px.
                        float density = frame.getResources().getDisplayMetrics().density;
                        var lp = new FrameLayout.LayoutParams(
                                Math.max(1, MathKt.roundToInt(p.optDouble("width", 0.0) * density)),
                                Math.max(1, MathKt.roundToInt(p.optDouble("height", 0.0) * density)));
                        // Example: left 10 at density 3 with webX 24 gives a left margin of 30 +
                        // 24 = 54 px.
                        lp.leftMargin = MathKt.roundToInt(p.optDouble("left", 0.0) * density) + MathKt.roundToInt(p.optDouble("webX", 0.0));
                        lp.topMargin = MathKt.roundToInt(p.optDouble("top", 0.0) * density) + MathKt.roundToInt(p.optDouble("webY", 0.0));
                        frame.setLayoutParams(lp);
                        frame.setClipChildren(true);
                        frame.setClipToPadding(true);
                        sc.width = lp.width;
                        sc.height = lp.height;
                        float scaleX = (float) p.optDouble("scaleX", 1.0);
                        float scaleY = (float) p.optDouble("scaleY", 1.0);
                        float originX = (float) p.optDouble("originX", 0.5);
                        float originY = (float) p.optDouble("originY", 0.5);
                        float compositeAspect = (float) p.optDouble("compositeAspect", 1.0);
                        // The 0.01 floor keeps a zero or negative aspect from reaching the screen.
                        if (compositeAspect < 0.01f) compositeAspect = 0.01f;
                        sc.zoom = compositeAspect;
                        // No crop unless some scale exceeds 1.001, which absorbs rounding near 1.
                        // A scale below 1 on the other axis is raised to 1, so scaleX 2 and scaleY
                        // 0.8 give CropState(2, 1, ...).
                        CropState crop = (scaleX <= 1.001f && scaleY <= 1.001f) ? null
                                : new CropState(scaleX < 1f ? 1f : scaleX, scaleY < 1f ? 1f : scaleY,
                                originX, originY, compositeAspect);
                        sc.pendingFrame = crop;
                        sc.errorCount = 0;
                        // Shown only when the page reports the host visible (default true) and a
                        // player exists; INVISIBLE keeps the laid-out size.
                        boolean visible = p.optBoolean("hostVisible", true) && sc.player != null;
                        if (visible) { frame.setVisibility(View.VISIBLE); frame.bringToFront(); }
                        else frame.setVisibility(View.INVISIBLE);
                        // Clamped to 0..1 and applied to both the frame and the player view.
                        float alpha = RangesKt.coerceIn((float) p.optDouble("previewAlpha", 1.0), 0f, 1f);
                        frame.setAlpha(alpha);
                        View playerView = sc.playerView;
                        playerView.setAlpha(alpha);
                        boolean overlay = p.optBoolean("webTouchOverlay", false);
                        // With the overlay flag the frame takes no clicks and the player view has
                        // no touch listener; otherwise both get mode-1 handlers.
                        if (overlay) { frame.setClickable(false); frame.setFocusable(false); frame.setOnClickListener(null); playerView.setOnTouchListener(null); }
                        else { frame.setClickable(true); frame.setOnClickListener(new ViewClickHandler(sc, 1)); playerView.setOnTouchListener(new ViewTouchHandler(sc, 1)); }
                        sc.postTapAction();
                    }
                    try {
                        // Runs even without a screen; the JSON is parsed again, and any failure,
                        // such as an unparsable payload, is ignored.
                        MainActivity.setEmbeddedPlayerActive(activity, new JSONObject(json).optBoolean("webTouchOverlay", false));
                    } catch (Exception ignored) {}
                    String result = new JSONObject().put("success", true).toString();
                    Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                    return result;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Object invoke() {
        return compute();
    }

    // Rethrows checked exceptions unchanged, as Kotlin does.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
