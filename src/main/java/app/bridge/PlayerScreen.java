/*
 * Hosts an ExoPlayer in a FrameLayout overlay and reports to the page through the state and error
 * callbacks. loadUrl either swaps the source of a running live player, defers a new player by 100
 * ms, or builds one at once with createPlayer, which picks the data source factory and buffer
 * settings from the URL. onTap debounces taps into a delayed single-tap task or a play/pause
 * toggle. snapshot grabs the current frame from a TextureView or through PixelCopy, crops and
 * scales it, and returns a base64 JPEG in JSON. reset cancels the tasks queued on mainHandler and
 * releases the player.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.view.LayoutChangeListener;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.proxy.HttpClients;
import app.camera.preview.TaskDispatcher;

public final class PlayerScreen {
    /**
     * Static lazies: each factory is built on first use and then shared by every PlayerScreen;
     * createDataSourceFactory picks among the four by live and HTTPS.
     */
    public static final Lazy plainSourceFactory = LazyKt.lazy(PlainSourceFactoryProvider.INSTANCE);
    public static final Lazy cachedSourceFactory = LazyKt.lazy(HttpDataSourceFactory.INSTANCE);
    public static final Lazy liveSourceFactory = LazyKt.lazy(LiveSourceFactoryProvider.INSTANCE);
    public static final Lazy liveCachedSourceFactory = LazyKt.lazy(LiveCachedSourceFactoryProvider.INSTANCE);
    /**
     * PixelCopy delivers its callback on this handler while captureFrame blocks on a latch, so if
     * it were the calling thread's handler the wait could only end by timeout.
     */
    public static final Lazy copyHandler = LazyKt.lazy(WorkerTask.PIXEL_COPY);
    public ExoPlayer player;
    /**
     * Set when createPlayer posts progressRunnable and cleared in reset, so createPlayer does not
     * post it a second time while it is scheduled.
     */
    public boolean progressScheduled;
    public boolean playStarted;
    public CropState pendingFrame;
    public float zoom;
    /**
     * Zeroed by loadUrl whenever it starts a new player.
     */
    public int errorCount;
    /**
     * Both counters are zeroed by reset.
     */
    public int retries;
    public int recoveryAttempts;
    public LayoutChangeListener layoutListener;
    /**
     * Uptime of the last accepted tap; onTap drops any tap within 80 ms of it.
     */
    public long lastTapTime;
    /**
     * Uptime of the first tap of a possible double tap; 0 means no sequence is open.
     */
    public long firstTapTime;
    /**
     * Delayed single-tap task from onTap, kept so a second tap, a newer first tap or reset can
     * cancel it.
     */
    public PlayerTask pendingTapTask;
    /**
     * Delayed player creation posted by loadUrl; loadUrl, switchSource and reset remove it before
     * doing anything else.
     */
    public TaskDispatcher pendingLoadTask;
    public boolean ended;
    public final FrameLayout container;
    public final PlayerView playerView;
    public final ImageButton controlButton;
    public final Function1 stateCallback;
    public final Function1 errorCallback;
    public final Function0 snapshotCallback;
    public final Function0 commandCallback;
    public final Handler mainHandler;
    /**
     * -1 means no seek is pending; loadUrl, setPlaying and switchSource put it back to -1.
     */
    public long pendingSeekMs;
    /**
     * Empty means nothing is loaded; loadUrl tests it with isLiveUrl to detect a live-to-live
     * switch.
     */
    public String currentUrl;
    /**
     * Starts muted; createPlayer applies it as volume 0 or 1 to live players only.
     */
    public boolean muted;
    public final Runnable progressRunnable;
    /** The container's size in px, as last laid out over the page slot (PlayerBridgeTask mode 4). */
    public int width, height;
    /** Set by the page (setLiveViewNativeOverlay); nothing reads it. */
    public boolean liveViewNativeOverlay;

    public PlayerScreen(FrameLayout container, PlayerView playerView, ImageButton controlButton,
            Function1 stateCallback, Function1 errorCallback, Function0 snapshotCallback,
            Function0 commandCallback) {
        this.container = container;
        this.playerView = playerView;
        this.controlButton = controlButton;
        this.stateCallback = stateCallback;
        this.errorCallback = errorCallback;
        this.snapshotCallback = snapshotCallback;
        this.commandCallback = commandCallback;
        // Tap, deferred-load and progress tasks all go through this main-looper handler, so
        // removeCallbacks on it can cancel them.
        mainHandler = new Handler(Looper.getMainLooper());
        pendingSeekMs = -1L;
        currentUrl = "";
        muted = true;
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        container.setClipChildren(true);
        container.setClipToPadding(true);
        playerView.setClipChildren(true);
        playerView.setClipToPadding(true);
        // The container takes clicks while the PlayerView is neither clickable nor focusable, so
        // the PlayerView does not take clicks itself and the container's listener handles them.
        container.setClickable(true);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        container.setOnClickListener(new ViewClickHandler(this, 0));
        playerView.setOnTouchListener(new ViewTouchHandler(this, 0));
        controlButton.setVisibility(View.GONE);
        // Built once so the same instance can be posted and later removed by reset.
        progressRunnable = new PlayerTask(this, 1);
    }

    public static boolean isLiveUrl(String url) {
        String value = StringsKt.trim(url).toString().toLowerCase(Locale.ROOT);
        return StringsKt.contains(value, "/live/", false) || StringsKt.contains(value, "camera.flv", false)
                || StringsKt.contains(value, "live.flv", false);
    }

    /**
     * setBufferDurationsMs takes min buffer, max buffer, buffer before starting and buffer after a
     * rebuffer, in ms. Live URLs get 1000/12000/250/500 and let time beat size limits; other URLs
     * that are HTTPS or contain one of the relay, proxy or loopback host markers get
     * 5000/60000/500/2000; everything else keeps the library defaults. A live HTTPS URL takes the
     * live settings because that branch is checked first.
     */
    public static DefaultLoadControl createLoadControl(String url) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        if (isLiveUrl(url)) {
            builder.setBufferDurationsMs(1000, 12000, 250, 500);
            builder.setPrioritizeTimeOverSizeThresholds(true);
        } else {
            String value = StringsKt.trim(url).toString().toLowerCase(Locale.ROOT);
            if (StringsKt.contains(value, "relay.example", false)
                    || StringsKt.contains(value, "app.proxy.example", false)
                    || StringsKt.contains(value, "local.proxy", false)
                    || StringsKt.startsWith(value, "https://", false)
                    || StringsKt.contains(value, "127.0.0.1", false)
                    || StringsKt.contains(value, "localhost", false)) {
                builder.setBufferDurationsMs(5000, 60000, 500, 2000);
            }
        }
        return builder.build();
    }

    /**
     * Negative positions are clamped to 0, so an unknown duration, reported as a negative
     * sentinel, shows as durationMs 0; videoWidth and videoHeight stay 0 until a video format is
     * known.
     */
    public static String playerStateJson(ExoPlayer info) {
        try {
            Format videoFormat = info.getVideoFormat();
            return new JSONObject().put("currentMs", RangesKt.coerceAtLeast(info.getCurrentPosition(), 0L))
                    .put("bufferedMs", RangesKt.coerceAtLeast(info.getBufferedPosition(), 0L))
                    .put("durationMs", RangesKt.coerceAtLeast(info.getDuration(), 0L)).put("playing", info.isPlaying())
                    .put("playWhenReady", info.getPlayWhenReady()).put("playbackState", info.getPlaybackState())
                    .put("buffering", info.getPlaybackState() == Player.STATE_BUFFERING)
                    .put("videoWidth", videoFormat != null ? videoFormat.width : 0)
                    .put("videoHeight", videoFormat != null ? videoFormat.height : 0).toString();
        } catch (Throwable error) {
            // The checked JSONException from put is rethrown unchanged through sneakyThrow, so
            // this method needs no throws clause.
            throw sneakyThrow(error);
        }
    }

    public final void postTapAction() {
        PlayerTask task = new PlayerTask(this, 0);
        // Posted to the view's queue, so the kind-0 task runs later on the UI thread rather than
        // inside this call.
        playerView.post(task);
    }

    /**
     * Returns null instead of throwing when no frame is available, and snapshot retries on null.
     * With visibleOnly the result covers just the part of the video surface that the container
     * overlaps.
     */
    public final Bitmap captureFrame(boolean visibleOnly) throws InterruptedException {
        PlayerView view = playerView;
        View videoSurfaceView = view.getVideoSurfaceView();
        boolean isTexture = videoSurfaceView instanceof TextureView;
        Bitmap result = null;
        TextureView textureView;
        if (isTexture) {
            textureView = (TextureView) videoSurfaceView;
        } else {
            textureView = null;
        }
        int cropHeight = 1;
        if (textureView != null) {
            Bitmap frame = textureView.getBitmap();
            if (frame == null) {
                return null;
            }
            if (!visibleOnly) {
                return frame;
            }
            Rect rect = computeVisibleRect(textureView);
            if (rect == null) {
                frame.recycle();
                return null;
            }
            // Scale factors map view pixels to bitmap pixels; e.g. a 1080 px wide view with a 540
            // px bitmap gives scaleX 0.5, so rect.left 200 becomes 100.
            float frameWidth = frame.getWidth();
            int width = textureView.getWidth();
            // A zero-sized view is treated as 1 px so the division cannot be by zero.
            float scaleX = frameWidth / (width < 1 ? 1 : width);
            float frameHeight = frame.getHeight();
            int height = textureView.getHeight();
            float scaleY = frameHeight / (height < 1 ? 1 : height);
            // Left and top are clamped to the last pixel, and width and height are kept at least 1
            // and at most what remains to the right or below, so the region passed to createBitmap
            // lies inside the frame.
            int left = RangesKt.coerceIn(MathKt.roundToInt(rect.left * scaleX), 0, frame.getWidth() - 1);
            int top = RangesKt.coerceIn(MathKt.roundToInt(rect.top * scaleY), 0, frame.getHeight() - 1);
            int cropWidth = MathKt.roundToInt(rect.width() * scaleX);
            if (cropWidth < 1) {
                cropWidth = 1;
            }
            int maxWidth = frame.getWidth() - left;
            if (cropWidth > maxWidth) {
                cropWidth = maxWidth;
            }
            int scaledHeight = MathKt.roundToInt(rect.height() * scaleY);
            if (scaledHeight >= 1) {
                cropHeight = scaledHeight;
            }
            int maxHeight = frame.getHeight() - top;
            Bitmap cropped = Bitmap.createBitmap(frame, left, top, cropWidth,
                    cropHeight > maxHeight ? maxHeight : cropHeight);
            frame.recycle();
            return cropped;
        }
        View surfaceCandidate = view.getVideoSurfaceView();
        SurfaceView surfaceView;
        if (surfaceCandidate instanceof SurfaceView) {
            surfaceView = (SurfaceView) surfaceCandidate;
        } else {
            surfaceView = null;
        }
        if (surfaceView == null) {
            return null;
        }
        // A surface that has not been laid out yet gives null.
        if (surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
            Rect rect;
            if (visibleOnly) {
                rect = computeVisibleRect(surfaceView);
            } else {
                rect = null;
            }
            int width;
            if (rect != null) {
                width = rect.width();
            } else {
                width = surfaceView.getWidth();
            }
            if (width < 1) {
                width = 1;
            }
            int height;
            if (rect != null) {
                height = rect.height();
            } else {
                height = surfaceView.getHeight();
            }
            // PixelCopy needs a destination bitmap of the copy size; each side is kept at least 1
            // px.
            Bitmap bitmap = Bitmap.createBitmap(width, height < 1 ? 1 : height, Bitmap.Config.ARGB_8888);
            CountDownLatch latch = new CountDownLatch(1);
            Ref.IntRef copyResult = new Ref.IntRef();
            // Starts as a failure code so a copy that has not reported before the timeout is
            // treated as failed and its bitmap recycled.
            copyResult.element = PixelCopy.ERROR_UNKNOWN;
            PixelCopyListener listener = new PixelCopyListener(copyResult, latch);
            Lazy handler = copyHandler;
            // With a rect only that region of the surface is copied; without one, the whole
            // surface.
            if (rect != null) {
                PixelCopy.request(surfaceView, rect, bitmap, listener, (Handler) handler.getValue());
            } else {
                PixelCopy.request(surfaceView, bitmap, listener, (Handler) handler.getValue());
            }
            // Wait shorter on the main thread so the UI is not blocked for long.
            latch.await(Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()) ? 220L : 900L,
                    TimeUnit.MILLISECONDS);
            if (copyResult.element == PixelCopy.SUCCESS) {
                result = bitmap;
            } else {
                bitmap.recycle();
            }
        }
        return result;
    }

    public final DataSource.Factory createDataSourceFactory(String url) {
        String value = StringsKt.trim(url).toString().toLowerCase(Locale.ROOT);
        DataSource.Factory factory;
        if (!StringsKt.startsWith(value, "content://", false) && !StringsKt.startsWith(value, "file://", false)) {
            if (isLiveUrl(url)) {
                factory = HttpClients.isHttps(url) ? (DataSource.Factory) liveCachedSourceFactory.getValue()
                        : (DataSource.Factory) liveSourceFactory.getValue();
            } else {
                factory = HttpClients.isHttps(url) ? (DataSource.Factory) cachedSourceFactory.getValue()
                        : (DataSource.Factory) plainSourceFactory.getValue();
            }
        } else {
            factory = new DefaultDataSource.Factory(container.getContext());
        }
        return factory;
    }

    public final void onTap() {
        // uptimeMillis does not jump with wall-clock changes, so tap intervals stay consistent.
        long now = SystemClock.uptimeMillis();
        // Example: a first tap at 1000 posts the single-tap task for 1500; a tap at 1040 is
        // dropped as a bounce; a tap at 1300 is 300 ms after the first, so the task is cancelled
        // and playback toggles.
        if (now - lastTapTime < 80L) {
            return;
        }
        lastTapTime = now;
        long firstTap = this.firstTapTime;
        Handler handler = mainHandler;
        // A second tap within 500 ms toggles playback instead of running the single-tap task.
        if (firstTap > 0L && now - firstTap <= 500L) {
            PlayerTask tapTask = this.pendingTapTask;
            if (tapTask != null) {
                handler.removeCallbacks(tapTask);
            }
            this.pendingTapTask = null;
            // Clearing firstTapTime makes a third tap open a new sequence instead of toggling
            // again.
            this.firstTapTime = 0L;
            Player current = player;
            if (current != null) {
                setPlaying(!current.getPlayWhenReady());
                current.getPlayWhenReady();
            }
            return;
        }
        this.firstTapTime = now;
        // Any earlier pending task is removed first so at most one single-tap task is queued; the
        // kind-2 task runs 500 ms later unless a second tap cancels it.
        PlayerTask tapTask = this.pendingTapTask;
        if (tapTask != null) {
            handler.removeCallbacks(tapTask);
        }
        handler.postDelayed(this.pendingTapTask = new PlayerTask(this, 2), 500L);
    }

    public final String snapshot(int maxSize, float left, float top, float width, float height)
            throws InterruptedException, JSONException {
        // With no player there is nothing to capture, so a failure JSON is returned at once.
        if (player == null) {
            return new JSONObject().put("success", false).put("message", "暂无播放画面").toString();
        }
        boolean crop;
        // Cropping is needed unless the fractions describe the whole frame within tolerance;
        // (0,0,1,1) means no crop, while (0.5,0,0.5,1) crops because left exceeds 0.001.
        if (!(width < 0.999F) && !(height < 0.999F) && !(left > 0.001F) && !(top > 0.001F)) {
            crop = false;
        } else {
            crop = true;
        }
        // Fewer attempts on the main thread, where each SurfaceView attempt can block for up to
        // 220 ms.
        int attempts = Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()) ? 2 : 6;
        Bitmap frame = null;
        boolean cropped = false;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // A crop request first tries the visible-area capture; when that works the frame is
            // the part the container shows, not the requested fractions, and visibleCell reports
            // true.
            if (crop) {
                frame = captureFrame(true);
            } else {
                frame = captureFrame(false);
            }
            if (frame != null && crop) {
                cropped = true;
            } else {
                cropped = false;
            }
            if (frame != null) {
                break;
            }
        }
        // If every visible-area capture failed, up to three full-frame captures follow and the
        // fractions are applied below in bitmap pixels.
        if (frame == null && crop) {
            int attempt = 0;
            while (attempt < 3) {
                frame = captureFrame(false);
                if (frame != null) {
                    cropped = false;
                    break;
                }
                attempt++;
                cropped = false;
            }
        }
        if (frame == null) {
            return new JSONObject().put("success", false).put("message", "画面未就绪").toString();
        }
        String json;
        try {
            // Long side bounded to 640 to 1920 px whatever the caller asks; e.g. maxSize 100
            // becomes 640.
            int maxOutputSize = RangesKt.coerceIn(maxSize, 640, 1920);
            Bitmap output;
            if (crop && !cropped) {
                // Fractions are clamped to the frame and the size to at least 1%; e.g. left 0.25
                // and width 0.5 on a 1920 px frame select x 480 to 1440.
                float cropLeft = RangesKt.coerceIn(left, 0.0F, 1.0F);
                float cropTop = RangesKt.coerceIn(top, 0.0F, 1.0F);
                float cropWidth = RangesKt.coerceIn(width, 0.01F, 1.0F);
                float cropHeight = RangesKt.coerceIn(height, 0.01F, 1.0F);
                int frameWidth = frame.getWidth();
                int frameHeight = frame.getHeight();
                if (frameWidth > 0 && frameHeight > 0) {
                    float frameWidthF = frameWidth;
                    int pixelLeft = RangesKt.coerceIn(MathKt.roundToInt(cropLeft * frameWidthF), 0, frameWidth - 1);
                    float frameHeightF = frameHeight;
                    int pixelTop = RangesKt.coerceIn(MathKt.roundToInt(cropTop * frameHeightF), 0, frameHeight - 1);
                    int pixelWidth = MathKt.roundToInt(cropWidth * frameWidthF);
                    if (pixelWidth < 1) {
                        pixelWidth = 1;
                    }
                    int maxWidth = frameWidth - pixelLeft;
                    if (pixelWidth > maxWidth) {
                        pixelWidth = maxWidth;
                    }
                    int pixelHeight = MathKt.roundToInt(cropHeight * frameHeightF);
                    if (pixelHeight < 1) {
                        pixelHeight = 1;
                    }
                    int maxHeight = frameHeight - pixelTop;
                    output = Bitmap.createBitmap(frame, pixelLeft, pixelTop, pixelWidth,
                            pixelHeight > maxHeight ? maxHeight : pixelHeight);
                } else {
                    output = frame;
                }
                if (output != frame) {
                    frame.recycle();
                } else {
                    output = frame;
                }
            } else {
                output = frame;
            }
            int outputWidth = output.getWidth();
            int outputHeight = output.getHeight();
            int max;
            Bitmap scaled;
            // Downscaled only when the long side exceeds the limit, keeping the aspect ratio; e.g.
            // 1920x1080 with limit 1280 gives ratio 0.667 and 1280x720.
            if (outputWidth > 0 && outputHeight > 0 && (max = Math.max(outputWidth, outputHeight)) > maxOutputSize) {
                float ratio = (float) maxOutputSize / max;
                int scaledWidth = MathKt.roundToInt(outputWidth * ratio);
                int targetWidth = scaledWidth < 1 ? 1 : scaledWidth;
                int scaledHeight = MathKt.roundToInt(outputHeight * ratio);
                scaled = Bitmap.createScaledBitmap(output, targetWidth, scaledHeight < 1 ? 1 : scaledHeight, true);
            } else {
                scaled = output;
            }
            int imageWidth = scaled.getWidth();
            int imageHeight = scaled.getHeight();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG quality 92; after compression both bitmaps are released, the scaled copy only
            // when it is distinct from output.
            scaled.compress(Bitmap.CompressFormat.JPEG, 92, jpeg);
            if (scaled != output) {
                scaled.recycle();
            }
            output.recycle();
            // width and height describe the encoded JPEG and were read before the bitmaps were
            // recycled; NO_WRAP keeps the base64 on one line inside the JSON.
            json = new JSONObject().put("success", true).put("width", imageWidth).put("height", imageHeight)
                    .put("visibleCell", cropped)
                    .put("jpegBase64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)).toString();
        } catch (Exception error) {
            frame.recycle();
            JSONObject object = new JSONObject().put("success", false);
            String message = error.getMessage();
            // Falls back to a fixed message when the exception carries none.
            json = object.put("message", message == null ? "取帧失败" : message).toString();
        }
        return json;
    }

    /**
     * The pending load, tap and progress tasks are removed before the player is released so none
     * of them runs after the reset; clearing progressScheduled lets the next createPlayer post
     * progressRunnable again. The container is then hidden, made transparent and shrunk to 1x1 px
     * at the origin.
     */
    public final void reset() {
        TaskDispatcher loadTask = this.pendingLoadTask;
        Handler handler = mainHandler;
        if (loadTask != null) {
            handler.removeCallbacks(loadTask);
        }
        this.pendingLoadTask = null;
        PlayerTask tapTask = this.pendingTapTask;
        if (tapTask != null) {
            handler.removeCallbacks(tapTask);
        }
        this.pendingTapTask = null;
        firstTapTime = 0L;
        progressScheduled = false;
        handler.removeCallbacks(progressRunnable);
        releasePlayer();
        currentUrl = "";
        pendingFrame = null;
        zoom = 0.0F;
        retries = 0;
        recoveryAttempts = 0;
        View frame = container;
        frame.setElevation(0.0F);
        frame.setAlpha(0.0F);
        frame.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.leftMargin = 0;
        params.topMargin = 0;
        frame.setLayoutParams(params);
        controlButton.setVisibility(View.GONE);
        resetLayout();
    }

    /**
     * The listener is removed from both views it may be attached to; with no player or listener
     * this only detaches the PlayerView from any player.
     */
    public final void releasePlayer() {
        LayoutChangeListener listener = this.layoutListener;
        PlayerView view = playerView;
        if (listener != null) {
            container.removeOnLayoutChangeListener(listener);
            view.removeOnLayoutChangeListener(listener);
            this.layoutListener = null;
        }
        Player current = player;
        if (current != null) {
            current.release();
        }
        player = null;
        view.setPlayer(null);
    }

    /**
     * Undoes zoom and pan on the PlayerView, sets the content frame's aspect ratio to 0, which
     * AspectRatioFrameLayout treats as no constraint, and restores MATCH_PARENT (-1) layout
     * params.
     */
    public final void resetLayout() {
        View view = playerView;
        view.setScaleX(1.0F);
        view.setScaleY(1.0F);
        view.setTranslationX(0.0F);
        view.setTranslationY(0.0F);
        AspectRatioFrameLayout layout = (AspectRatioFrameLayout) view.findViewById(R.id.exo_content_frame);
        if (layout != null) {
            layout.setAspectRatio(0.0F);
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Does nothing without a player. Playing from the ended state restarts at 0; in both
     * directions a pending seek is dropped and the new state goes to stateCallback as JSON.
     */
    public final void setPlaying(boolean playing) {
        ExoPlayer current = player;
        if (current == null) {
            return;
        }
        if (playing) {
            if (current.getPlaybackState() == Player.STATE_ENDED) {
                current.seekTo(0L);
            }
            current.setPlayWhenReady(true);
        } else {
            current.setPlayWhenReady(false);
            current.pause();
        }
        pendingSeekMs = -1L;
        hideLoadingButton();
        String state = playerStateJson(current);
        stateCallback.invoke(state);
    }

    public final void loadUrl(String url) {
        TaskDispatcher loadTask = this.pendingLoadTask;
        Handler handler = mainHandler;
        if (loadTask != null) {
            handler.removeCallbacks(loadTask);
        }
        this.pendingLoadTask = null;
        // currentLive reflects the URL still loaded, read before releasePlayer; a live-to-live
        // load with a running player and a non-blank URL keeps the player and only swaps the media
        // item.
        boolean currentLive = isLiveUrl(currentUrl);
        boolean nextLive = isLiveUrl(url);
        if (currentLive && nextLive && player != null && !StringsKt.isBlank(url)) {
            switchSource(url);
            return;
        }
        // Every other case starts over: player released, start flag and error count cleared,
        // layout reset.
        releasePlayer();
        pendingSeekMs = -1L;
        playStarted = false;
        this.errorCount = 0;
        resetLayout();
        if (StringsKt.isBlank(url)) {
            currentUrl = "";
            errorCallback.invoke("播放地址无效");
            return;
        }
        // A live-to-live load without a player is deferred by 100 ms through a TaskDispatcher
        // stored in pendingLoadTask, so a newer load, switchSource or reset can cancel it first.
        if (currentLive && nextLive) {
            handler.postDelayed(this.pendingLoadTask = new TaskDispatcher(this, 10, url), 100L);
            return;
        }
        createPlayer(url);
    }

    /**
     * currentUrl is set first so later loadUrl calls compare against it; on any exception it is
     * cleared, the player is released and errorCallback receives the message after a fixed prefix.
     */
    public final void createPlayer(String url) {
        View frame = container;
        this.currentUrl = url;
        try {
            boolean live = isLiveUrl(url);
            PlayerView view = playerView;
            // For live streams pending frame state is dropped, transforms are reset, and the
            // SurfaceView is kept below other windows and opaque.
            if (live) {
                SurfaceView surfaceView = null;
                pendingFrame = null;
                resetLayout();
                View videoSurfaceView = view.getVideoSurfaceView();
                if (videoSurfaceView instanceof SurfaceView) {
                    surfaceView = (SurfaceView) videoSurfaceView;
                }
                if (surfaceView != null) {
                    surfaceView.setZOrderOnTop(false);
                    surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
                }
            }
            // The media source factory wraps the data source factory picked from the URL, and the
            // load control's buffers depend on whether the URL is live.
            ExoPlayer builtPlayer = new ExoPlayer.Builder(frame.getContext())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(createDataSourceFactory(url)))
                    .setLoadControl(createLoadControl(url)).build();
            player = builtPlayer;
            view.setPlayer(builtPlayer);
            view.setUseController(false);
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
            if (live) {
                builtPlayer.setVolume(muted ? 0.0F : 1.0F);
            }
            MediaItem item;
            if (live) {
                // Live URLs get an explicit FLV MIME type instead of leaving the format to be
                // inferred from the URI.
                item = new MediaItem.Builder().setUri(url).setMimeType("video/x-flv").build();
            } else {
                item = MediaItem.fromUri(url);
            }
            builtPlayer.setMediaItem(item);
            builtPlayer.prepare();
            builtPlayer.setPlayWhenReady(true);
            ended = false;
            builtPlayer.addListener(new PlayerEventListener(this, live, builtPlayer));
            frame.setVisibility(View.VISIBLE);
            // 24 dp of elevation in pixels, e.g. density 2.75 gives 66 px; together with
            // bringToFront it keeps the container above its siblings.
            frame.setElevation(frame.getResources().getDisplayMetrics().density * 24.0F);
            frame.bringToFront();
            if (live) {
                frame.setBackgroundColor(Color.BLACK);
            }
            hideLoadingButton();
            // The progress runnable is posted once and not again until reset clears the flag.
            if (progressScheduled) {
                return;
            }
            progressScheduled = true;
            mainHandler.post(progressRunnable);
        } catch (Exception error) {
            this.currentUrl = "";
            releasePlayer();
            String message = error.getMessage();
            String text = "播放失败：".concat(message == null ? "无法启动播放器" : message);
            errorCallback.invoke(text);
        }
    }

    /**
     * Reuses the current player for a live URL. Because isLiveUrl also trims, the live check here
     * agrees with the one in loadUrl, so a call from loadUrl does not bounce back into it.
     */
    public final void switchSource(String url) {
        TaskDispatcher loadTask = this.pendingLoadTask;
        Handler handler = mainHandler;
        if (loadTask != null) {
            handler.removeCallbacks(loadTask);
        }
        this.pendingLoadTask = null;
        String trimmed = StringsKt.trim(url).toString();
        if (StringsKt.isBlank(trimmed)) {
            errorCallback.invoke("播放地址无效");
            return;
        }
        if (!isLiveUrl(trimmed)) {
            loadUrl(trimmed);
            return;
        }
        pendingFrame = null;
        zoom = 0.0F;
        resetLayout();
        ExoPlayer current = player;
        if (current == null) {
            loadUrl(trimmed);
            return;
        }
        currentUrl = trimmed;
        ended = false;
        MediaItem item = new MediaItem.Builder().setUri(trimmed).setMimeType("video/x-flv").build();
        try {
            // Item 0 is replaced in place and re-prepared, then a kind-11 TaskDispatcher holding
            // the player is posted; if any step throws, the player is released and rebuilt from
            // scratch by createPlayer.
            current.replaceMediaItem(0, item);
            current.prepare();
            current.setPlayWhenReady(true);
            pendingSeekMs = -1L;
            playStarted = false;
            hideLoadingButton();
            handler.post(new TaskDispatcher(this, 11, current));
        } catch (Exception error) {
            releasePlayer();
            createPlayer(trimmed);
        }
    }

    public final void hideLoadingButton() {
        controlButton.setVisibility(View.GONE);
    }

    /**
     * Overlap of the container with target in target-local pixels, from window positions; e.g.
     * target at window x 0, width 1080 and container at x 100, width 400 give left 100, right 500.
     * Null when either view has no size or the overlap is under 2 px in either direction.
     */
    public final Rect computeVisibleRect(View target) {
        if (target.getWidth() > 0 && target.getHeight() > 0) {
            View frame = container;
            if (frame.getWidth() > 0 && frame.getHeight() > 0) {
                int[] targetLoc = new int[2];
                int[] frameLoc = new int[2];
                target.getLocationInWindow(targetLoc);
                frame.getLocationInWindow(frameLoc);
                int left = RangesKt.coerceIn(frameLoc[0] - targetLoc[0], 0, target.getWidth());
                int top = RangesKt.coerceIn(frameLoc[1] - targetLoc[1], 0, target.getHeight());
                int frameLeft = frameLoc[0];
                int right = RangesKt.coerceIn(frame.getWidth() + frameLeft - targetLoc[0], 0, target.getWidth());
                int frameTop = frameLoc[1];
                int bottom = RangesKt.coerceIn(frame.getHeight() + frameTop - targetLoc[1], 0, target.getHeight());
                if (right - left >= 2 && bottom - top >= 2) {
                    return new Rect(left, top, right, bottom);
                }
            }
        }
        return null;
    }

    /**
     * T is inferred at the call site as an unchecked type, so Java's checked-exception rules let
     * any throwable pass; the erased cast does nothing at run time and the original throwable
     * propagates. The return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
