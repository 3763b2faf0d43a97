/*
 * One Runnable carries many unrelated deferred actions. The opId given to the constructor picks a
 * switch case in run, and that case casts receiver and payload to the types it expects, so a wrong
 * pairing fails with ClassCastException at run time. The cases cover surface request dispatch and
 * cleanup, font, network, future and media callbacks, delayed startup work, player and activity
 * actions, and a local relay for a live FLV stream. In that relay, case 12 accepts connections and
 * starts case 13 for each. Any id without its own case, such as 2, falls into default, and every
 * throwable is rethrown unchecked through sneakyThrow.
 */
package app.camera.preview;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.velnenor.sentry.MainActivity;
import com.velnenor.sentry.SentryJsInterface;
import com.velnenor.sentry.gonc.P2PManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Random;

import app.bridge.BackPressedCallback;
import app.bridge.LiveFlvRelay;
import app.bridge.OptionalUpdate;
import app.bridge.PlayerScreen;
import app.bridge.VideoLibrary;

import app.proxy.HttpClients;

import kotlin.ranges.RangesKt;
import camera.PreviewSurfaceRequest;

import deferred.ContextRunnable;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.os.HandlerCompat;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Request;

import okhttp3.Call;

import listenable.ObservableFuture;
import listenable.SettableResult;

import runtime.Checks;
import runtime.KotlinUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import viewcallbacks.SurfaceCallbacks;

/**
 * 按任务编号执行对应操作的 Runnable。
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Chooses the switch case in run.
     */
    public final int taskId;
    public final Object receiver;
    public final Object payload;

    /**
     * The first argument becomes receiver and the third becomes payload, whatever the parameter
     * names say.
     */
    public TaskDispatcher(Object payload, int opId, Object arg) {
        this.taskId = opId;
        this.receiver = payload;
        this.payload = arg;
    }

    @Override
    public void run() {
        try {
            switch (taskId) {
                case 0: {
                    // 在主线程重新分发 Surface 请求
                    SurfaceRequestHandler surfaceRequestHandler = (SurfaceRequestHandler) receiver;
                    PreviewSurfaceRequest request = (PreviewSurfaceRequest) payload;
                    // Posted by SurfaceRequestHandler through the main executor, so this runs on
                    // the main thread.
                    surfaceRequestHandler.previewView.S.onSurfaceRequested(request);
                    break;
                }
                case 1: {
                    // 请求对应的 Surface 不再使用时清理状态并通知监听器
                    TexturePreviewImplementation implementation = (TexturePreviewImplementation) receiver;
                    PreviewSurfaceRequest request = (PreviewSurfaceRequest) payload;
                    PreviewSurfaceRequest current = implementation.surfaceRequest;
                    // The request fields are cleared only when the finished request is still the
                    // current one, so a newer request that replaced it keeps its state.
                    if (current != null && current == request) {
                        implementation.surfaceRequest = null;
                        implementation.surfaceReleaseFuture = null;
                    }
                    SurfaceCallbacks listener = implementation.notInUseListener;
                    // The listener is nulled after being called, so it fires at most once per
                    // registration.
                    if (listener != null) {
                        listener.onSurfaceNotInUse();
                        implementation.notInUseListener = null;
                    }
                    break;
                }
                case 3: {
                    ResourcesCompat.FontCallback renderer = (ResourcesCompat.FontCallback) receiver;
                    Typeface typeface = (Typeface) payload;
                    renderer.onFontRetrieved(typeface);
                    break;
                }
                case 4: {
                    break;
                }
                case 5: {
                    ((NetworkTypeObserver.Listener) payload).onNetworkTypeChanged(((NetworkTypeObserver) receiver).getNetworkType());
                    break;
                }
                case 6: {
                    // Only propagates cancellation: if the settable result was cancelled, the
                    // other future is cancelled without interrupting; otherwise nothing happens.
                    if (((SettableResult) receiver).isCancelled()) ((ObservableFuture) payload).cancel(false);
                    break;
                }
                case 7: {
                    ((androidx.media3.exoplayer.audio.AudioRendererEventListener.EventDispatcher)
                            receiver).decoderReleased(
                            (String) payload);
                    break;
                }
                case 8: {
                    break;
                }
                case 9: {
                    // 在主线程随机延迟后执行任务
                    ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) receiver;
                    Context context = (Context) payload;
                    // getClass throws NullPointerException when the receiver is null, which makes
                    // this a null check.
                    initializer.getClass();
                    // On API 28 and later the handler is asynchronous, so its messages are not
                    // held back by sync barriers.
                    Handler handler = Build.VERSION.SDK_INT >= 28
                            ? HandlerCompat.createAsync(Looper.getMainLooper())
                            : new Handler(Looper.getMainLooper());
                    // Math.max(1000, 1) is 1000, so the random part is 0 to 999 and the post delay
                    // ranges from 5000 to 5999 ms.
                    int retryDelay = new Random().nextInt(Math.max(1000, 1));
                    handler.postDelayed(new ContextRunnable(context, 1), retryDelay + 5000);
                    break;
                }
                case 16: {
                    // Hands the interface and the string to its static runPingTask.
                    SentryJsInterface.runPingTask((SentryJsInterface) receiver, (String) payload);
                    break;
                }
                case 10: {
                    // 清除待加载任务，目标非空白时创建播放器
                    PlayerScreen ps = (PlayerScreen) receiver;
                    String videoUrl = (String) payload;
                    Checks.checkParameter("this$0", ps);
                    Checks.checkParameter("$target", videoUrl);
                    // The pending task is cleared before the check, so a blank target still ends
                    // the pending state. isBlank also treats whitespace-only text as blank.
                    ps.pendingLoadTask = null;
                    if (!StringsKt.isBlank(videoUrl)) {
                        ps.createPlayer(videoUrl);
                    }
                    return;
                }
                case 11: {
                    // 回传播放器状态
                    PlayerScreen ps = (PlayerScreen) receiver;
                    ExoPlayer player = (ExoPlayer) payload;
                    Checks.checkParameter("this$0", ps);
                    // The player state is turned into JSON on the thread running this task and
                    // then passed to stateCallback.
                    String json = PlayerScreen.playerStateJson(player);
                    ps.stateCallback.invoke(json);
                    return;
                }
                case 12: {
                    // 接受本地客户端连接，断开之前的连接后为新连接开转发线程
                    ServerSocket serverSocket = (ServerSocket) receiver;
                    String flvUrl = (String) payload;
                    Checks.checkParameter("$socket", serverSocket);
                    Checks.checkParameter("$url", flvUrl);
                    try {
                        // accept blocks; closing the server socket makes it throw, and the outer
                        // catch ends the task quietly.
                        while (!serverSocket.isClosed()) {
                            Socket client = serverSocket.accept();
                            // A close racing a pending accept can still hand over a connection.
                            if (serverSocket.isClosed()) { client.close(); break; }
                            // Only one client is served at a time: the previous upstream call is
                            // cancelled and the previous client closed before the new client is
                            // recorded.
                            Call prev = LiveFlvRelay.currentCall;
                            if (prev != null) {
                                prev.cancel();
                            }
                            try {
                                Socket e = LiveFlvRelay.currentClient;
                                if (e != null) {
                                    e.close();
                                }
                            } catch (Exception ignored) {}
                            LiveFlvRelay.currentClient = client;
                            // Each client gets a daemon thread running case 13, so the relay does
                            // not keep the process alive.
                            Thread t = new Thread(new TaskDispatcher(client, 13, flvUrl), "LiveFlvRelayClient");
                            t.setDaemon(true);
                            t.start();
                        }
                    } catch (Exception ignored) {}
                    return;
                }
                case 13: {
                    // 读完客户端请求头后拉取直播流并原样转发给客户端
                    Socket socket = (Socket) receiver;
                    String flvUrl = (String) payload;
                    Checks.checkParameter("$url", flvUrl);
                    Checks.checkNotNull(socket);
                    // 流读完或客户端断开时为 true，此时关闭 socket 的异常被忽略
                    boolean streamEnded;
                    try {
                        // A 60-second read timeout stops a silent client from blocking the header
                        // read forever.
                        socket.setSoTimeout(60000);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Request lines are read and discarded up to the blank line or end of
                        // stream. The path and headers are never used, so every client receives
                        // the same upstream stream.
                        for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {}
                        OkHttpClient liveCall = HttpClients.clientFor(flvUrl, 20000L, 300000L, 45000L, false, true);
                        Request.Builder builder = new Request.Builder();
                        builder.url(flvUrl);
                        builder.get();
                        builder.header("Accept", "*/*");
                        // The call is stored before execute so that a newer connection in case 12
                        // can cancel it. A cancel makes the blocking read fail and lands in the
                        // catch below.
                        Response resp = (LiveFlvRelay.currentCall = liveCall.newCall(builder.build())).execute();
                        try {
                            OutputStream out = socket.getOutputStream();
                            if (!resp.isSuccessful()) {
                                // The status is clamped to 400..599, so an unsuccessful 3xx such
                                // as 302 is sent as 400, and a 503 passes unchanged.
                                String httpCode = "HTTP/1.1 " + RangesKt.coerceIn(resp.code(), 400, 599) + " " + resp.message() + "\r\n";
                                Charset ascii = Charsets.UTF_8;
                                byte[] codeBytes = httpCode.getBytes(ascii);
                                Checks.checkExpression("getBytes(...)", codeBytes);
                                out.write(codeBytes);
                                byte[] closeHeader = "Connection: close\r\n\r\n".getBytes(ascii);
                                Checks.checkExpression("getBytes(...)", closeHeader);
                                out.write(closeHeader);
                                out.flush();
                                streamEnded = false;
                            } else {
                                ResponseBody body = resp.body();
                                InputStream inputStream = body != null ? body.byteStream() : null;
                                // A successful response with no body is reported to the client as
                                // 502.
                                if (inputStream == null) {
                                    byte[] d502 = "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes(Charsets.UTF_8);
                                    Checks.checkExpression("getBytes(...)", d502);
                                    out.write(d502);
                                    out.flush();
                                    streamEnded = false;
                                } else {
                                    Charset ascii = Charsets.UTF_8;
                                    // No Content-Length is sent; with Connection: close the client
                                    // reads until the socket closes.
                                    byte[] okLine = "HTTP/1.1 200 OK\r\n".getBytes(ascii);
                                    Checks.checkExpression("getBytes(...)", okLine);
                                    out.write(okLine);
                                    byte[] flvType = "Content-Type: video/x-flv\r\n".getBytes(ascii);
                                    Checks.checkExpression("getBytes(...)", flvType);
                                    out.write(flvType);
                                    byte[] connClose = "Connection: close\r\n".getBytes(ascii);
                                    Checks.checkExpression("getBytes(...)", connClose);
                                    out.write(connClose);
                                    byte[] noCache = "Cache-Control: no-cache\r\n".getBytes(ascii);
                                    Checks.checkExpression("getBytes(...)", noCache);
                                    out.write(noCache);
                                    byte[] endHeader = "\r\n".getBytes(ascii);
                                    Checks.checkExpression("getBytes(...)", endHeader);
                                    out.write(endHeader);
                                    out.flush();
                                    // Copies in 32 KiB chunks and flushes each one, so the player
                                    // receives data as it arrives.
                                    byte[] buf = new byte[32768];
                                    while (true) {
                                        int n = inputStream.read(buf);
                                        if (n < 0) break;
                                        if (n != 0) {
                                            try {
                                                out.write(buf, 0, n);
                                                out.flush();
                                            } catch (Exception ignored) {
                                                break;
                                            }
                                        }
                                    }
                                    streamEnded = true;
                                }
                            }
                        } catch (Throwable t) {
                            // On any throwable the response is closed together with that throwable
                            // and the throwable is rethrown, so the outer handlers close the
                            // socket.
                            KotlinUtils.closeFinally(resp, t);
                            throw t;
                        }
                        KotlinUtils.closeFinally(resp, null);
                    } catch (Exception ignored) {
                        // Timeouts, cancels and I/O errors end here. currentClient is cleared only
                        // while it still points at this socket, so a newer client's entry is left
                        // alone.
                        try { socket.close(); } catch (Exception ignored2) {}
                        if (LiveFlvRelay.currentClient == socket) {
                            LiveFlvRelay.currentClient = null;
                        }
                        return;
                    } catch (Throwable t) {
                        try { socket.close(); } catch (Exception ignored2) {}
                        if (LiveFlvRelay.currentClient == socket) {
                            LiveFlvRelay.currentClient = null;
                        }
                        throw t;
                    }
                    // After a streamed response a failing close is ignored; after an error
                    // response a failing close propagates out of run.
                    if (streamEnded) {
                        try { socket.close(); } catch (Exception ignored) {}
                    } else {
                        socket.close();
                    }
                    if (LiveFlvRelay.currentClient == socket) {
                        LiveFlvRelay.currentClient = null;
                    }
                    return;
                }
                case 14: {
                    // 显示更新对话框
                    MainActivity ma = (MainActivity) receiver;
                    OptionalUpdate optional = (OptionalUpdate) payload;
                    Checks.checkParameter("this$0", ma);
                    Checks.checkParameter("$optional", optional);
                    ma.showUpdateDialog(optional, false);
                    return;
                }
                case 15: {
                    // WebView 能后退则后退，否则交给系统的返回处理
                    MainActivity ma = (MainActivity) receiver;
                    BackPressedCallback callback = (BackPressedCallback) payload;
                    Checks.checkParameter("this$0", ma);
                    Checks.checkParameter("this$1", callback);
                    WebView wv = ma.webView;
                    // With no WebView the back press is consumed and nothing happens.
                    if (wv != null) {
                        if (wv.canGoBack()) {
                            WebView wv2 = ma.webView;
                            if (wv2 == null) {
                                Checks.throwUninitialized("webView");
                                throw null;
                            }
                            wv2.goBack();
                        } else {
                            // The callback is disabled while the dispatcher runs so the press is
                            // not routed back to this same callback; it is re-enabled afterwards.
                            callback.setEnabled(false);
                            ma.getOnBackPressedDispatcher().onBackPressed();
                            callback.setEnabled(true);
                        }
                    }
                    return;
                }
                case 17: {
                    // 启动分享选择器
                    VideoLibrary library = (VideoLibrary) receiver;
                    Intent chooser = (Intent) payload;
                    Checks.checkParameter("this$0", library);
                    Checks.checkParameter("$chooser", chooser);
                    library.context.startActivity(chooser);
                    return;
                }
                default: {
                    // Reached by any id without its own case: receiver must be a String and
                    // payload a TunnelMode.
                    String peerVpn = (String) receiver;
                    P2PManager.TunnelMode tunnelMode = (P2PManager.TunnelMode) payload;
                    P2PManager.runTunnel(peerVpn, tunnelMode);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Checked and unchecked throwables leave run unchanged, even though run declares no
            // checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /** 不声明受检异常地重新抛出。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw sneakyThrow(...) so the code compiles.
        throw (T) thrown;
    }
}
