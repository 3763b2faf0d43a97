/*
 * Hosts a single-page web UI in a WebView, exposes native functions to its script under the name
 * diplus, and layers a native player view over or under it that the page drives through the
 * embedded-player methods. onCreate rebuilds the local server client from the saved host, port,
 * secure flag and auth, wires the WebView clients and bridge objects, then posts an asset reload
 * task and starts an update check. Update checks run on a background thread, and an update held in
 * pendingUpdate is shown only once the activity is resumed, with updateDialogShowing stopping
 * dialogs from stacking. Page calls that must touch views go through runOnUiThreadAndWait, which
 * returns JSON strings.
 */
package com.velnenor.sentry;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.ui.PlayerView;

import com.velnenor.sentry.gonc.P2PManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

import app.proxy.NetUtils;

import app.videoapi.VideoApiClient;

import app.tasks.UiTask;

import app.bridge.BackPressedCallback;
import app.bridge.BridgeCallable;
import app.bridge.WebHost;
import app.bridge.MainActivityTask;
import app.bridge.OptionalUpdate;
import app.bridge.P2PStatusListener;
import app.bridge.PlayerScreen;
import app.bridge.UpdateDownloadClickListener;
import app.bridge.ProxyRequestHandler;
import app.bridge.ProxySettingsSaver;
import app.bridge.ReloadAssetsTask;
import app.bridge.SentryChromeClient;
import app.bridge.UpdateCancelListener;
import app.bridge.UpdateDialogClickListener;
import app.bridge.UpdateDismissListener;
import app.bridge.UpdatePrefs;
import app.bridge.LiveRecorder;
import app.bridge.MuteTask;
import app.bridge.PlaybackPositionTask;
import app.bridge.PlayerBridgeTask;

import app.webview.proxy.VideoProxyWebViewClient;

/**
 * 主 Activity：
 *
 * 1. 承载 WebView 页面并注入 JavaScript 接口。
 * 2. 内嵌原生播放器叠加层。
 * 3. P2P 桥接：通过 {@link com.velnenor.sentry.gonc.P2PManager} 初始化 P2P 功能。
 */
public final class MainActivity extends AppCompatActivity implements WebHost {
    /**
     * Entry page address handed to VideoProxyWebViewClient in onCreate.
     */
    public static final String ENTRY_URL = "https://appassets.androidplatform.net/assets/sentry.html";
    public WebView webView;
    public VideoApiClient serverConnection = new VideoApiClient(NetUtils.buildBaseUrl("127.0.0.1", 8988), null, false, false, 14);
    /**
     * onDestroy holds this monitor while shutting serverConnection down, so any thread that swaps
     * or uses the client under the same lock cannot overlap the shutdown.
     */
    public final Object serverLock = new Object();

    public UpdatePrefs prefs;
    /**
     * onCreate and onStart start a non-manual check only while this is false.
     */
    public boolean updateChecked = false;
    /**
     * Survives recreation via the "hub_gate_passed" bundle key. onStart checks for updates only
     * once it is true.
     */
    public boolean hubGatePassed = false;
    /**
     * embeddedPlaying is written only by setNativePlayerActive. While false, leaving fullscreen
     * restores the page background, and deactivating the overlay leaves the view order alone.
     */
    public boolean embeddedFullscreen;
    public boolean embeddedPlaying;

    // ---------- 更新检测 ----------
    public boolean updateCheckRunning = false;
    /**
     * Compared against SystemClock.elapsedRealtime() in checkForUpdate. Calls less than 2500 ms
     * after it are dropped.
     */
    public long lastUpdateCheckTime = 0;
    /**
     * Cleared by showPendingUpdate before it shows the dialog, or when that version was already
     * dismissed, so each parked update is offered at most once.
     */
    public OptionalUpdate pendingUpdate = null;
    /**
     * Set by showUpdateDialog. While true, no other update dialog opens.
     */
    public boolean updateDialogShowing = false;

    // ---------- Activity 结果回调 ----------
    public final ActivityResultLauncher permissionLauncher;

    // ---------- 原生视频播放相关 ----------
    public PlayerScreen embeddedPlayer;
    public LiveRecorder liveRecorder;

    public MainActivity() {
        // AndroidX requires launchers to be registered before the activity is started, hence the
        // constructor. The result callback ignores whether permission was granted.
        this.permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), result -> {
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main);

        // 初始化持久化偏好
        prefs = new UpdatePrefs(this);
        // SharedPreferences can return a stored null, so both strings are normalised to empty.
        String savedHost = prefs.prefs.getString("host", "");
        if (savedHost == null) savedHost = "";
        boolean savedSecure;
        if (prefs.prefs.contains("secure")) {
            savedSecure = prefs.prefs.getBoolean("secure", false);
        } else {
            savedSecure = !NetUtils.isIpAddress(savedHost);
        }
        // Falls back to the same port 8988 as the default client.
        int savedPort = prefs.prefs.getInt("port", 8988);
        String savedAuth = prefs.prefs.getString("auth", "");
        if (savedAuth == null) savedAuth = "";
        
        if (!StringsKt.isBlank(savedHost)) {
            String scheme = savedSecure ? "https" : "http";
            String hostStr = StringsKt.trim(savedHost).toString();
            if (hostStr.length() == 0) hostStr = "127.0.0.1";
            String newBase = scheme + "://" + hostStr + ":" + kotlin.ranges.RangesKt.coerceIn(savedPort, 1, 65535);
            this.serverConnection = new VideoApiClient(newBase, savedAuth, false, false, 12);
        }

        // 初始化 WebView
        webView = (WebView) findViewById(R.id.webView);
        // 加载 HTML 前设置 WebView 背景色为浅灰蓝
        webView.setBackgroundColor(Color.parseColor("#F5F6F8"));

        // 配置 WebView
        WebSettings ws = webView.getSettings();
        // Script and DOM storage are needed by the page and by the diplus bridge it calls.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setAllowFileAccess(true);
        // File URLs may not read other files or reach other origins, even though file access
        // itself is on.
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setLoadsImagesAutomatically(true);
        ws.setAllowContentAccess(true);
        // 允许 <video autoplay> 在未经用户主动点击时自动起播
        ws.setMediaPlaybackRequiresUserGesture(false);

        // 设置 WebChromeClient
        webView.setWebChromeClient(new SentryChromeClient(this));

        // 使用自定义 WebViewClient
        webView.setWebViewClient(new VideoProxyWebViewClient(
                this,
                new BridgeCallable(this, 6),
                ENTRY_URL,
                new BridgeCallable(this, 7),
                new BridgeCallable(this, 8),
                new ProxyRequestHandler(this, 2)
        ));

        // 注入 JavaScript 接口 diplus
        webView.addJavascriptInterface(new SentryJsInterface(
                this,
                this,
                new BridgeCallable(this, 9),
                new ProxySettingsSaver(this)
        ), "diplus");

        // ==========================================================
        // ★★★ 原生视频播放相关控件及控制器初始化 ★★★
        // ==========================================================
        FrameLayout eHost = (FrameLayout) findViewById(R.id.embeddedNativePlayerHost);
        PlayerView ePlayerView = (PlayerView) findViewById(R.id.embeddedNativePlayerView);
        ImageButton eOverlayBtn = (ImageButton) findViewById(R.id.embeddedNativeOverlayBtn);

        // embeddedPlayer must exist before the page calls the embedded-player methods, which read
        // embeddedPlayer.player.
        embeddedPlayer = new PlayerScreen(eHost, ePlayerView, eOverlayBtn,
                new ProxyRequestHandler(this, 0),
                new ProxyRequestHandler(this, 1),
                new BridgeCallable(this, 4),
                new BridgeCallable(this, 5)
        );
        
        // ==========================================================
        // 初始化 P2P 管理器
        // ==========================================================
        P2PManager.INSTANCE.init(this, new P2PStatusListener(this));
        
        // 初始化文件清理器
        liveRecorder = new LiveRecorder(this);

        // 统一拦截系统返回键
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        // Registering with this as lifecycle owner ties the callback to the activity, so it goes
        // away with it.
        dispatcher.addCallback(this, new BackPressedCallback(this));

        // 从 Bundle 恢复状态
        if (savedInstanceState != null) {
            // Restores the gate after recreation, before onStart reads it.
            hubGatePassed = savedInstanceState.getBoolean("hub_gate_passed", false);
        }

        // 投递到 WebView 消息队列执行
        webView.post(new ReloadAssetsTask(this, 0));

        // 后台检查更新
        if (!updateChecked) {
            // checkForUpdate drops this call itself if a check is already running or the last
            // check time is under 2.5 s old.
            checkForUpdate(false);
        }
    }

    // ====================================================================
    // 原生播放器叠加层 (Overlay) 渲染实现
    // ====================================================================

    public final void applyEmbeddedPlayerStyle(boolean enterFullscreen) {
        // density turns dp into pixels: at density 2.75, 24 dp gives an elevation of 66 px.
        float density = getResources().getDisplayMetrics().density;

        FrameLayout host = (FrameLayout) findViewById(R.id.embeddedNativePlayerHost);
        PlayerView playerView = (PlayerView) findViewById(R.id.embeddedNativePlayerView);

        // In fullscreen, the host is raised both in its parent's child order and in elevation, so
        // it covers the WebView.
        if (enterFullscreen) {
            if (host != null) {
                host.setElevation(density * 24f);
                host.setBackgroundColor(Color.BLACK);
                ViewParent parent = host.getParent();
                ViewGroup vg = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
                if (vg != null) vg.bringChildToFront(host);
                host.bringToFront();
            }
            if (playerView != null) {
                playerView.setShutterBackgroundColor(Color.BLACK);
            }
            if (playerView != null) playerView.setBackgroundColor(Color.BLACK);
        } else {
            if (host != null) {
                host.setElevation(density * 8f);
                host.setBackgroundColor(Color.BLACK);
                // Here "playing" only means a player object exists. Without one, the host is
                // hidden rather than left as a black box.
                boolean playing = embeddedPlayer != null && embeddedPlayer.player != null;
                if (!playing) host.setVisibility(View.GONE);
            }
            // The light background comes back only when no native playback is active, because
            // activation turns the WebView transparent so the player shows through it.
            if (!embeddedPlaying) {
                webView.setBackgroundColor(Color.parseColor("#F5F6F8"));
            }
            if (playerView != null) {
                playerView.setShutterBackgroundColor(Color.BLACK);
            }
            if (playerView != null) playerView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * When active, the WebView is made transparent and put on top, so page controls draw over the
     * video, and the host stops taking clicks or focus so touches reach the page. When inactive,
     * the host is handed input and brought forward only if embeddedPlaying is set and a player
     * exists. Otherwise nothing changes.
     */
    public static final void setEmbeddedPlayerActive(MainActivity activity, boolean active) {
        FrameLayout host = (FrameLayout) activity.findViewById(R.id.embeddedNativePlayerHost);
        // 获取 WebView 的父布局
        ViewParent wvParent = activity.webView.getParent();
        ViewGroup wvParentGroup = (wvParent instanceof ViewGroup) ? (ViewGroup) wvParent : null;
        if (active) {
            activity.webView.setBackgroundColor(Color.TRANSPARENT);
            if (wvParentGroup != null) {
                wvParentGroup.bringChildToFront(activity.webView);
            }
            activity.webView.bringToFront();
            if (host != null) {
                host.setClickable(false);
                host.setFocusable(false);
            }
        } else if (activity.embeddedPlaying) {
            if (activity.embeddedPlayer != null && activity.embeddedPlayer.player != null) {
                if (host != null) {
                    host.setClickable(true);
                    host.setFocusable(true);
                    if (wvParentGroup != null) {
                        wvParentGroup.bringChildToFront(host);
                    }
                    host.bringToFront();
                }
            }
        }
    }

    // ====================================================================
    // 播放器对外 API
    // ====================================================================
    public final void openVideoPlayer(String url, String title) {
        // A blank URL is ignored silently. The extra keys match the ones SentryVideoPlayerActivity
        // reads.
        if (!StringsKt.isBlank(url)) {
            Intent intent = new Intent(this, SentryVideoPlayerActivity.class);
            intent.putExtra("video_url", url);
            intent.putExtra("video_title", title);
            startActivity(intent);
        }
    }

    // Embedded player members SentryJsInterface calls on the UI thread; each hands on to the task
    // that holds its body. seekEmbeddedPlayer takes a 0..1 fraction of the duration.
    public final String startEmbeddedPlayer(String url) { return new PlayerBridgeTask(this, url, 1).compute(); }
    /**
     * Resets the player first, then clears embeddedPlaying. The view order is not touched here.
     */
    public final void releaseEmbeddedPlayer() { if (embeddedPlayer != null) embeddedPlayer.reset(); setNativePlayerActive(false); }
    public final String updateEmbeddedPlayerLayout(String json) { return new PlayerBridgeTask(json, this).compute(); }
    /**
     * With no player, a fixed idle snapshot is returned. playbackState 1 is Media3's
     * Player.STATE_IDLE.
     */
    public final String getEmbeddedPlayerStateJson() {
        return embeddedPlayer != null && embeddedPlayer.player != null ? PlayerScreen.playerStateJson(embeddedPlayer.player)
                : "{\"currentMs\":0,\"bufferedMs\":0,\"durationMs\":0,\"playing\":false,\"playWhenReady\":false,\"playbackState\":1,\"buffering\":false,\"videoWidth\":0,\"videoHeight\":0}";
    }
    /**
     * Wraps the width as JSON, so 320 becomes {"maxEdge":320}. peekEmbeddedPlayerFrameEx and
     * captureEmbeddedPlayerFrame use the same task mode, the latter with an empty object.
     */
    public final String peekEmbeddedPlayerFrame(int maxWidth) { return new PlayerBridgeTask(this, "{\"maxEdge\":" + maxWidth + "}", 0).compute(); }
    public final String peekEmbeddedPlayerFrameEx(String json) { return new PlayerBridgeTask(this, json, 0).compute(); }
    public final String captureEmbeddedPlayerFrame() { return new PlayerBridgeTask(this, "{}", 0).compute(); }
    public final String seekEmbeddedPlayer(double fraction) { return new PlaybackPositionTask(this, fraction, 0).compute(); }
    public final String setEmbeddedPlayerPlaybackRate(double rate) { return new PlaybackPositionTask(this, rate, 1).compute(); }
    public final String setEmbeddedPlayerPlaying(boolean playing) { return new MuteTask(this, playing, 1).compute(); }
    public final String setEmbeddedPlayerMuted(boolean muted) { return new MuteTask(this, muted, 0).compute(); }
    /**
     * Asks to play only when a player exists and is not already set to play. With no player it
     * asks for false.
     */
    public final String toggleEmbeddedPlayback() {
        androidx.media3.common.Player p = embeddedPlayer != null ? embeddedPlayer.player : null;
        return new MuteTask(this, p != null && !p.getPlayWhenReady(), 1).compute();
    }
    public final String switchEmbeddedLiveUrl(String url) { return new PlayerBridgeTask(this, url, 3).compute(); }
    public final String startLiveRecord(String url) { return new PlayerBridgeTask(this, url, 2).compute(); }
    public final String stopLiveRecord() throws InterruptedException, JSONException {
        // With no recorder, a failure JSON in the bridge's usual success/message shape is
        // returned.
        return liveRecorder != null ? liveRecorder.stop() : "{\"success\":false,\"message\":\"录制不可用\"}";
    }
    /**
     * The first task runs at once on the calling thread. The second is queued on the WebView's
     * message queue, so it runs after work already posted there.
     */
    public final void applyEmbeddedFullscreenUi(boolean on) { new MainActivityTask(this, on, 2).run(); webView.post(new MainActivityTask(this, on, 0)); }
    /**
     * Only records the flag, which applyEmbeddedPlayerStyle and setEmbeddedPlayerActive later
     * read.
     */
    public final void setNativePlayerActive(boolean active) { embeddedPlaying = active; }

    public final void callJsFunction(String functionName, String jsonPayload) {
        // Posting runs the call on the UI thread, so it can be called from any thread once the
        // WebView exists.
        if (webView == null) return;
        webView.post(new UiTask(this, functionName, jsonPayload, 18));
    }

    public final boolean openExternalUrl(String url) {
        // Surrounding whitespace is trimmed first, and an empty result opens nothing.
        String safeUrl = StringsKt.trim(url).toString();
        if (safeUrl.length() == 0) return false;
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(safeUrl)
            );
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ====================================================================
    // 自动更新与公告系统 (OTA Update & Announcements)
    // ====================================================================

    public final void checkForUpdate(boolean manual) {
        // Either guard drops the call without queueing it.
        if (updateCheckRunning) return;
        if (SystemClock.elapsedRealtime() - lastUpdateCheckTime < 2500L) return;

        // Set before the thread starts, so a second call arriving meanwhile returns at once. It
        // stays true until cleared.
        updateCheckRunning = true;
        new Thread(new MainActivityTask(this, manual, 1)).start();
    }

    public final void showPendingUpdate() {
        // A local copy is read, so the value tested is the one shown.
        OptionalUpdate pending = pendingUpdate;
        if (pending == null) return;
        if (updateDialogShowing || isFinishing() || isDestroyed()) return;
        // Before RESUMED the update stays parked. onPostResume retries on the next resume.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;

        // A version the user dismissed is dropped: with a dismissed code of 41, a latest code of
        // 41 is discarded and 42 is shown.
        if (prefs.prefs.getInt("dismissed_optional_update_code", 0) >= pending.latestVersionCode) {
            pendingUpdate = null;
            return;
        }
        // Cleared before showing, so a later onPostResume does not offer it again.
        pendingUpdate = null;
        showUpdateDialog(pending, true);
    }

    public final void showUpdateDialog(OptionalUpdate info, boolean skipNow) {
        if (updateDialogShowing || isFinishing() || isDestroyed()) return;
        // Set before the dialog is built, so re-entrant calls return early.
        updateDialogShowing = true;

        String downloadUrl = StringsKt.trim(info.downloadUrl).toString();
        String message = buildUpdateMessage(info.message, downloadUrl);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(message)
                .setCancelable(true);
        // With a download URL there are download, later and cancel handlers. Without one, there is
        // only an acknowledge button. The dismiss listener is attached in both cases.
        if (downloadUrl.length() > 0) {
            DialogInterface.OnClickListener onDownload = new UpdateDownloadClickListener(this, 1, downloadUrl);
            dialog.setPositiveButton("去下载", onDownload);
            DialogInterface.OnClickListener onLater = new UpdateDialogClickListener(this, skipNow, info, 0);
            dialog.setNegativeButton("稍后", onLater);
            dialog.setOnCancelListener(new UpdateCancelListener(this, skipNow, info));
        } else {
            DialogInterface.OnClickListener onOk = new UpdateDialogClickListener(this, skipNow, info, 1);
            dialog.setPositiveButton("知道了", onOk);
        }
        dialog.setOnDismissListener(new UpdateDismissListener(this));
        dialog.create().show();
    }

    /** Shows an optional update the page asked for (promptAppUpdateDownload), even a dismissed one. */
    public final void showOptionalUpdateDialog(OptionalUpdate update) {
        new app.camera.preview.TaskDispatcher(this, 14, update).run();
    }

    /**
     * Non-empty trimmed text comes first, then the download line, joined by a blank line. For
     * example, " Fixes " with URL U gives "Fixes\n\n下载地址：\nU". An empty message leaves only the
     * link part, and limit -1 means nothing is truncated.
     */
    public static String buildUpdateMessage(String rawMessage, String downloadUrl) {
        ArrayList parts = new ArrayList();
        String cleaned = StringsKt.trim(rawMessage).toString();
        if (cleaned.length() > 0) {
            parts.add(cleaned);
        }
        if (downloadUrl.length() > 0) {
            parts.add("下载地址：\n".concat(downloadUrl));
        } else {
            parts.add("暂未配置下载链接，请联系管理员获取安装包。");
        }
        return CollectionsKt.joinToString(parts, "\n\n", "", "", -1, "...", null);
    }

    public final String runOnUiThreadAndWait(Function0<String> action) throws InterruptedException, JSONException {
        // On the main thread the action runs inline, because blocking on the latch there would
        // stall the very thread that must run the task. Any throwable becomes a success:false JSON
        // using its message, or "操作失败" when the message is null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            String returnObject;
            try {
                returnObject = action.invoke();
            } catch (Throwable error) {
                returnObject = new JSONObject()
                        .put("success", false)
                        .put("message", error.getMessage() != null ? error.getMessage() : "操作失败")
                        .toString();
            }
            return returnObject;
        }
        // Off the main thread, the posted task gets the holder and latch. await returns on
        // countdown or after 2 s, and whatever the holder then contains is returned, starting with
        // the preset "UI 线程错误" failure.
        CountDownLatch latch = new CountDownLatch(1);
        Ref.ObjectRef<String> resultHolder = new Ref.ObjectRef<>();
        resultHolder.element = "{\"success\":false,\"message\":\"UI 线程错误\"}";
        this.runOnUiThread(new UiTask(resultHolder, action, latch, 17));
        latch.await(2L, TimeUnit.SECONDS);
        return (String) resultHolder.element;
    }

    public Pair<String, String> parseAnnouncement(JSONObject json) {
        String content = "";
        // A null json yields an empty content and id.
        String rawContent = json != null ? json.optString("announcement", "") : null;
        if (rawContent != null) {
            content = StringsKt.trim(rawContent).toString();
        }
        String id = json != null ? json.optString("announcementId", "") : null;
        String idStr = "";
        if (id != null) {
            idStr = StringsKt.trim(id).toString();
        }
        // Content without an id gets a stable id from String.hashCode with the sign bit masked
        // off: a hash of -5 gives "legacy-2147483643". Empty content keeps an empty id.
        if (content.length() > 0 && idStr.length() == 0) {
            idStr = "legacy-" + (content.hashCode() & Integer.MAX_VALUE);
        }
        return new Pair<>(content, idStr);
    }

    // ====================================================================
    // 生命周期管理 (Lifecycle)
    // ====================================================================

    @Override
    public final void onStart() {
        super.onStart();
        // Re-checks on each start until a check is recorded, but only after the hub gate has
        // passed.
        if (!updateChecked && hubGatePassed) {
            checkForUpdate(false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers and pauseTimers act on every WebView in the process, not just this one.
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public final void onPause() {
        // The WebView is paused before super.onPause.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        // onPostResume runs once the state is RESUMED, so showPendingUpdate's lifecycle test can
        // pass here.
        showPendingUpdate();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putBoolean("hub_gate_passed", hubGatePassed);
    }

    @Override
    public final void onDestroy() {
        // 确保 liveRecorder 可用时清理
        LiveRecorder cleaner = liveRecorder;
        // A recording still in progress is stopped by clearing its flag, then its thread gets up
        // to 2 s to finish before the output entry is deleted, so an unfinished file is not left
        // behind. Delete errors are ignored.
        if (cleaner != null && cleaner.recording.get()) {
            cleaner.recording.set(false);
            Thread t = cleaner.thread;
            if (t != null) {
                try {
                    t.join(2000L);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchanged, without wrapping.
                    throw sneakyThrow(e);
                }
            }
            cleaner.thread = null;
            Uri u = cleaner.uri;
            if (u != null) {
                try {
                    cleaner.context.getContentResolver().delete(u, null, null);
                } catch (Exception e) {
                    // ignored
                }
            }
            cleaner.uri = null;
        }

        if (embeddedPlayer != null) {
            embeddedPlayer.reset();
        }
        // Nulled so any later bridge call sees no player.
        embeddedPlayer = null;

        if (webView != null) {
            webView.destroy();
        }
        // Shutdown happens under serverLock to line up with other holders of the client.
        synchronized (serverLock) {
            serverConnection.shutdown();
        }
        super.onDestroy();
    }

    // 将受检异常原样抛出，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception escapes without being declared. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
