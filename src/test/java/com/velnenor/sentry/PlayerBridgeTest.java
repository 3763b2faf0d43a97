/*
 * Exercises the embedded player, live FLV recording and relay, and the full-screen player through
 * the diplus bridge, using the headUnit server's MP4 recording and FLV file. Playback only
 * progresses while the test idles the main looper. For that reason waits go through await, which
 * idles in 20 ms steps until a condition holds, and idle advances the clock for fixed spans.
 * Results are read back from getEmbeddedNativePlayerState JSON, from the views and player of
 * activity.embeddedPlayer, and from the JavaScript the bridge evaluates, as returned by js().
 * endlessFlv serves a stream that does not end, and recordInto captures what the recorder writes
 * to MediaStore.
 */
package com.velnenor.sentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.R;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import app.bridge.PlayerScreen;

/** The embedded player, live relay and recording, and the full-screen player, driven through "diplus". */
public class PlayerBridgeTest extends BridgeTestBase {
    /**
     * Key of the recording the head unit serves; mp4() asks /api/videoStream for it.
     */
    private static final String CLIP = "0/20240501/20240501_083000";
    /**
     * Server socket of endlessFlv; it is closed after each test, so its thread's accept or write
     * fails and the thread ends.
     */
    private ServerSocket endless;

    @After
    public void closeEndless() throws Exception {
        if (endless != null) endless.close();
    }

    private String mp4() { return headUnit.baseUrl() + "/api/videoStream?key=" + CLIP; }

    private String flv() { return headUnit.baseUrl() + "/live/camera.flv"; }

    /**
     * The tests compare relayed and recorded bytes with this file, byte for byte.
     */
    private byte[] flvBytes() throws Exception { return Files.readAllBytes(Paths.get("stubs/headunit/live/camera.flv")); }

    private PlayerScreen sc() { return activity.embeddedPlayer; }

    /**
     * Converts dp to pixels with the display density; e.g. at density 2, dp(24) is 48.
     */
    private float dp(float v) { return v * activity.getResources().getDisplayMetrics().density; }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due in that span.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static boolean ok(String reply) throws Exception { return new JSONObject(reply).getBoolean("success"); }

    private static String message(String reply) throws Exception { return new JSONObject(reply).optString("message"); }

    /** Idles the main looper in small steps (ExoPlayer's clock is the looper's) until cond holds. */
    private void await(BooleanSupplier cond, long timeoutMs) throws Exception {
        // The deadline is wall-clock time, separate from the looper time that idle advances. The
        // short sleep lets network and decoding threads move on between steps.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met within " + timeoutMs + " ms");
            idle(20);
            Thread.sleep(5);
        }
    }

    private JSONObject state() throws Exception { return new JSONObject(diplus.getEmbeddedNativePlayerState()); }

    private long duration() {
        // Wraps the checked exception so duration() can be used inside a BooleanSupplier lambda.
        try { return state().getLong("durationMs"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** A live stream on loopback that never ends on its own: the FLV sent again every 20 ms (at most 40 s). */
    private String endlessFlv() throws Exception {
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 4.
        endless = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        byte[] flv = flvBytes();
        // A local copy lets the lambda capture the socket, since the field endless is not
        // effectively final.
        ServerSocket server = endless;
        Thread t = new Thread(() -> {
            // Serves only the first connection: a 200 header with no length, then the FLV repeated
            // up to 2000 times 20 ms apart, so at most 2000 x 20 ms = 40 s.
            try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                for (int i = 0; i < 2000; i++) { out.write(flv); out.flush(); Thread.sleep(20); }
            } catch (Exception ignored) { }
        });
        // Daemon, so a thread that is still writing does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/live/endless.flv";
    }

    @Test
    public void playsRecordingInlineAndTicksWhilePlaying() throws Exception {
        // The exact reply string is checked, and the host is visible at 24 dp elevation before any
        // media has loaded.
        assertEquals("{\"success\":true}", diplus.startEmbeddedNativePlayer(mp4()));
        assertEquals(View.VISIBLE, sc().container.getVisibility());
        assertEquals(dp(24), sc().container.getElevation(), 0.01f);
        assertTrue(activity.embeddedPlaying);
        // A positive duration means the MP4 metadata has been read.
        await(() -> duration() > 0, 15000);
        JSONObject st = state();
        assertTrue(st.getBoolean("playWhenReady"));
        assertTrue(headUnit.requests().stream().anyMatch(r -> r.contains("/api/videoStream")));
        await(() -> sc().player.isPlaying(), 10000);
        js();
        idle(1100);
        // Requires at least two tick callbacks over 1100 ms of looper time while the player is
        // playing.
        long ticks = js().stream().filter(s -> s.contains("onEmbeddedNativePlayerTick")).count();
        assertTrue("ticks: " + ticks, ticks >= 2);
    }

    @Test
    public void playsLiveStreamMuted() throws Exception {
        assertTrue(ok(diplus.startEmbeddedNativePlayer(flv())));
        ExoPlayer p = sc().player;
        // For the FLV URL the player starts at volume 0, on a black host background.
        assertEquals(0f, p.getVolume(), 0f);
        assertEquals(Color.BLACK, ((ColorDrawable) sc().container.getBackground()).getColor());
        await(() -> headUnit.requests().contains("GET /live/camera.flv"), 10000);
    }

    @Test
    public void laysPlayerOverPageSlotWithZoomAndCrop() throws Exception {
        diplus.startEmbeddedNativePlayer(mp4());
        // Layout values are in dp and get converted with the density. previewAlpha becomes the
        // host's alpha, and with webTouchOverlay false the host takes clicks.
        assertTrue(ok(diplus.updateEmbeddedNativePlayerLayout("{\"left\":10,\"top\":100,\"width\":320,\"height\":180,"
                + "\"hostVisible\":true,\"previewAlpha\":0.5,\"webTouchOverlay\":false}")));
        FrameLayout host = sc().container;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) host.getLayoutParams();
        // Expected slot size in pixels, e.g. 320x180 dp at density 1.5 is 480x270.
        int w = Math.round(dp(320)), h = Math.round(dp(180));
        assertEquals(w, lp.width);
        assertEquals(h, lp.height);
        assertEquals(Math.round(dp(10)), lp.leftMargin);
        assertEquals(Math.round(dp(100)), lp.topMargin);
        assertEquals(0.5f, host.getAlpha(), 0f);
        assertTrue(host.isClickable());
        // no zoom: the 16:9 recording fills the 16:9 slot, and so does a peeked frame
        View pv = sc().playerView;
        View surface = sc().playerView.getVideoSurfaceView();
        // Waiting until the surface has exactly the slot size also shows the 16:9 video is neither
        // letterboxed nor cropped.
        await(() -> duration() > 0 && surface.getWidth() == w && surface.getHeight() == h, 15000);
        JSONObject peek = new JSONObject(diplus.peekEmbeddedNativePlayerFrame(100));
        assertEquals(w, peek.getInt("width"));
        assertEquals(h, peek.getInt("height"));
        // 2x about the centre: the view is laid out twice the slot and moved so its centre half shows
        diplus.updateEmbeddedNativePlayerLayout("{\"left\":10,\"top\":100,\"width\":320,\"height\":180,"
                + "\"scaleX\":2,\"scaleY\":2,\"compositeAspect\":1.7778}");
        await(() -> pv.getWidth() == 2 * w && pv.getHeight() == 2 * h, 5000);
        // With the view laid out at 2w by 2h, the visible part is its centre: for w=480 and h=270
        // that is the rect 240,135 to 720,405.
        assertEquals(new android.graphics.Rect(w / 2, h / 2, w * 3 / 2, h * 3 / 2), sc().computeVisibleRect(pv));
        // the web overlay hands touches to the page, draws the WebView over the player and ends the zoom
        diplus.updateEmbeddedNativePlayerLayout("{\"width\":320,\"height\":180,\"webTouchOverlay\":true}");
        await(() -> pv.getWidth() == w, 5000);
        assertFalse(host.isClickable());
        assertEquals(Color.TRANSPARENT, shadowOf(activity.webView).getBackgroundColor());
    }

    @Test
    public void seeksSetsRatePlaysPausesTogglesAndMutes() throws Exception {
        diplus.startEmbeddedNativePlayer(mp4());
        await(() -> duration() > 0, 15000);
        long dur = duration();
        ExoPlayer p = sc().player;
        assertTrue(ok(diplus.seekEmbeddedNativePlayer(0.5)));
        // Seeking takes a fraction of the duration: 0.5 of a 60000 ms clip lands at 30000 ms,
        // within 1 ms.
        assertEquals(dur / 2, state().getLong("currentMs"), 1);
        // A requested rate of 9 comes out as a speed of 4.
        diplus.setEmbeddedNativePlaybackRate(9);
        assertEquals(4f, p.getPlaybackParameters().speed, 0f);
        diplus.setEmbeddedNativePlaying(false);
        assertFalse(state().getBoolean("playWhenReady"));
        // Toggling from paused sets playWhenReady back to true.
        diplus.toggleEmbeddedNativePlayback();
        assertTrue(p.getPlayWhenReady());
        diplus.setEmbeddedNativeMuted(false);
        assertEquals(1f, p.getVolume(), 0f);
        diplus.setEmbeddedNativeMuted(true);
        assertEquals(0f, p.getVolume(), 0f);
        assertTrue(sc().muted);
        // a double tap on the host toggles; a tap within 80 ms of the last is the same tap, and a lone tap tells the page
        sc().container.performClick();
        // Clicks 100 ms apart fall outside the 80 ms window, so they count as two taps, a double
        // tap, and pause playback.
        idle(100);
        sc().container.performClick();
        assertFalse(p.getPlayWhenReady());
        idle(100);
        js();
        // These two clicks share the same looper time, so they are one tap: the page gets
        // onEmbeddedNativePlayerTap and playback stays paused.
        sc().container.performClick();
        sc().container.performClick();
        awaitJs("onEmbeddedNativePlayerTap", 2000);
        assertFalse(p.getPlayWhenReady());
    }

    @Test
    public void blankOrFailingUrlReportsError() throws Exception {
        // A blank URL is reported through onEmbeddedNativePlayerError with its own message. The
        // missing key fails with ExoPlayer's bad HTTP status code, which can take longer, hence
        // the 30 s wait.
        diplus.startEmbeddedNativePlayer(" ");
        assertTrue(awaitJs("onEmbeddedNativePlayerError", 2000).contains("播放地址无效"));
        diplus.startEmbeddedNativePlayer(headUnit.baseUrl() + "/api/videoStream?key=0/20240501/missing");
        assertTrue(awaitJs("onEmbeddedNativePlayerError", 30000).contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
    }

    @Test
    public void capturesAndPeeksFrame() throws Exception {
        // With no player started, capture answers with a message instead of a frame.
        assertEquals("暂无播放画面", message(diplus.captureEmbeddedNativePlayerFrame()));
        diplus.startEmbeddedNativePlayer(mp4());
        View surface = sc().playerView.getVideoSurfaceView();
        await(() -> surface.getWidth() > 0, 5000);
        // the longest side is kept within 640..1920 whatever the page asks; this frame is smaller
        JSONObject peek = new JSONObject(diplus.peekEmbeddedNativePlayerFrame(100));
        assertTrue(peek.getBoolean("success"));
        assertEquals(surface.getWidth(), peek.getInt("width"));
        assertEquals(surface.getHeight(), peek.getInt("height"));
        assertFalse(peek.getString("jpegBase64").isEmpty());
        // maxEdge 4000 is above the 1920 ceiling, and cropSizeX 0.5 turns this into a crop
        // request.
        JSONObject ex = new JSONObject(diplus.peekEmbeddedNativePlayerFrameEx("{\"maxEdge\":4000,\"cropSizeX\":0.5}"));
        // a crop request is taken from the part of the surface visible in the host (all of it here)
        assertTrue(ex.getBoolean("success"));
        assertTrue(ex.getBoolean("visibleCell"));
    }

    @Test
    public void switchesLiveUrlOnSamePlayer() throws Exception {
        diplus.startEmbeddedNativePlayer(flv());
        ExoPlayer first = sc().player;
        js();
        String next = flv() + "?cam=rear";
        // Switching keeps the same ExoPlayer instance and only changes currentUrl; a tick follows,
        // and then the new URL is requested from the head unit.
        assertTrue(ok(diplus.switchEmbeddedNativeLiveUrl(next)));
        assertSame(first, sc().player);
        assertEquals(next, sc().currentUrl);
        awaitJs("onEmbeddedNativePlayerTick", 2000);
        await(() -> headUnit.requests().contains("GET /live/camera.flv?cam=rear"), 10000);
    }

    /** Sends what is written to the first MediaStore video entries into file (the shadow resolver numbers them). */
    private static void recordInto(ShadowContentResolver cr, ByteArrayOutputStream file) {
        // Registers output streams for ids 1 to 20 under the external_primary video collection, so
        // whichever id the insert is given writes into file.
        for (int i = 1; i <= 20; i++) cr.registerOutputStream(Uri.parse(MediaStore.Video.Media.getContentUri("external_primary") + "/" + i), file);
    }

    @Test
    public void recordsLiveStreamToFileAndStops() throws Exception {
        String url = endlessFlv();
        ShadowContentResolver cr = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        recordInto(cr, file);
        assertTrue(ok(diplus.startLiveStreamRecord(url)));
        // A second start while recording is refused with a message.
        assertEquals("已在录制中", message(diplus.startLiveStreamRecord(url)));
        // The first insert's values place the file under Movies and mark it pending (is_pending 1)
        // while bytes arrive.
        ContentValues v = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("Movies/守望", v.getAsString("relative_path"));
        assertEquals(1, (int) v.getAsInteger("is_pending"));
        await(() -> file.size() > 0, 10000);
        JSONObject stop = new JSONObject(diplus.stopLiveStreamRecord());
        assertTrue(stop.getBoolean("success"));
        assertEquals(v.getAsString("_display_name"), stop.getString("fileName"));
        // The name is live_, eight digits, an underscore, six digits and .flv, and it matches the
        // display name that was inserted.
        assertTrue(stop.getString("fileName").matches("live_\\d{8}_\\d{6}\\.flv"));
        // Finishing clears is_pending to 0 with an update that may land after stop returns, hence
        // the wait.
        await(() -> !cr.getUpdateStatements().isEmpty(), 5000);
        assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
        // Stopping again with nothing recording reports failure.
        assertFalse(ok(diplus.stopLiveStreamRecord()));
    }

    @Test
    public void recordingThatEndsByItselfFreesRecorder() throws Exception {
        ShadowContentResolver cr = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        recordInto(cr, file);
        assertTrue(ok(diplus.startLiveStreamRecord(flv())));
        // flv() serves a finite file, so the recording ends by itself and recording turns false.
        // The file then holds exactly those bytes, and a new start is accepted.
        await(() -> !activity.liveRecorder.recording.get(), 10000);
        assertArrayEquals(flvBytes(), file.toByteArray());
        assertTrue(ok(diplus.startLiveStreamRecord(flv())));
    }

    @Test
    public void relaysLiveStreamOnLoopbackUntilStopped() throws Exception {
        JSONObject r = new JSONObject(diplus.startLiveFlvRelay(flv()));
        String local = r.getString("localUrl");
        int port = Integer.parseInt(local.replaceAll(".*:(\\d+)/.*", "$1"));
        assertEquals("http://127.0.0.1:" + port + "/live/camera.flv", local);
        byte[] reply = fetch(port);
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        // The body starts after the blank line that ends the headers, at the index of CRLFCRLF
        // plus 4.
        int body = text.indexOf("\r\n\r\n") + 4;
        assertTrue(text.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(text.substring(0, body).contains("Content-Type: video/x-flv"));
        assertArrayEquals(flvBytes(), java.util.Arrays.copyOfRange(reply, body, reply.length));
        assertTrue(ok(diplus.stopLiveFlvRelay()));
        // After stop, the port may refuse the connection or return no bytes, and either outcome
        // passes.
        try {
            assertEquals("a stopped relay answers nothing", 0, fetch(port).length);
        } catch (IOException expected) { }
    }

    @Test
    public void relayPassesUpstreamErrorStatus() throws Exception {
        String local = new JSONObject(diplus.startLiveFlvRelay(headUnit.baseUrl() + "/live/none.flv")).getString("localUrl");
        String text = new String(fetch(Integer.parseInt(local.replaceAll(".*:(\\d+)/.*", "$1"))), StandardCharsets.ISO_8859_1);
        // The upstream 404 for /live/none.flv reaches the client as the relay's own status line.
        assertTrue(text, text.startsWith("HTTP/1.1 404 "));
        diplus.stopLiveFlvRelay();
    }

    private static byte[] fetch(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // 10 s read timeout; readAllBytes only returns once the server closes the connection.
            s.setSoTimeout(10000);
            s.getOutputStream().write("GET /live/camera.flv HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            return in.readAllBytes();
        }
    }

    @Test
    public void switchesLandscapeAndImmersive() throws Exception {
        diplus.setPlayerLandscape(true);
        idle(50);
        assertEquals(6, activity.getRequestedOrientation());
        assertTrue(activity.embeddedFullscreen);
        assertEquals(dp(24), sc().container.getElevation(), 0.01f);
        android.view.Window w = activity.getWindow();
        // Landscape sets swipe-to-show system bars and keeps the 24 dp elevation; portrait drops
        // the elevation to 8 dp and restores the page's grey background.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                new WindowInsetsControllerCompat(w, w.getDecorView()).getSystemBarsBehavior());
        diplus.setPlayerLandscape(false);
        idle(50);
        assertEquals(1, activity.getRequestedOrientation());
        assertEquals(dp(8), sc().container.getElevation(), 0.01f);
        assertEquals(Color.parseColor("#F5F6F8"), shadowOf(activity.webView).getBackgroundColor());
        // while the page reports its player on, leaving landscape keeps the see-through WebView
        diplus.setPlayerImmersive(true);
        activity.webView.setBackgroundColor(Color.TRANSPARENT);
        diplus.setPlayerLandscape(false);
        idle(50);
        assertEquals(Color.TRANSPARENT, shadowOf(activity.webView).getBackgroundColor());
    }

    @Test
    public void releasesPlayerAndStopsTicks() throws Exception {
        diplus.startEmbeddedNativePlayer(mp4());
        await(() -> duration() > 0, 15000);
        // Release drops the player, hides the host, shrinks it to width 1 with alpha 0, and stops
        // tick callbacks over the next 1200 ms.
        assertEquals("{\"success\":true}", diplus.releaseEmbeddedNativePlayer());
        assertNull(sc().player);
        assertFalse(activity.embeddedPlaying);
        View host = sc().container;
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(1, host.getLayoutParams().width);
        assertEquals(0f, host.getAlpha(), 0f);
        assertEquals(1, state().getInt("playbackState"));
        js();
        idle(1200);
        assertTrue(js().stream().noneMatch(s -> s.contains("onEmbeddedNativePlayerTick")));
    }

    @Test
    public void opensFullScreenPlayerWhichEndsOnBlankUrl() throws Exception {
        // A blank title gets a default title for the live URL; playVideoNative builds a stream URL
        // whose key query is CLIP.
        assertTrue(ok(diplus.playUrlNative(flv(), " ")));
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(SentryVideoPlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(flv(), live.getStringExtra("video_url"));
        assertEquals("实时画面", live.getStringExtra("video_title"));
        assertTrue(ok(diplus.playVideoNative(CLIP, "Clip", "")));
        Intent clip = shadowOf(activity).getNextStartedActivity();
        assertEquals("Clip", clip.getStringExtra("video_title"));
        assertEquals(CLIP, Uri.parse(clip.getStringExtra("video_url")).getQueryParameter("key"));

        SentryVideoPlayerActivity screen = Robolectric.buildActivity(SentryVideoPlayerActivity.class, clip).setup().get();
        MaterialToolbar bar = screen.findViewById(com.velnenor.sentry.R.id.videoToolbar);
        assertEquals("Clip", bar.getTitle().toString());
        assertNotNull(screen.player);
        // Clicks every ImageButton child of the toolbar, after which the activity must be
        // finishing.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());

        Intent blank = new Intent(activity, SentryVideoPlayerActivity.class).putExtra("video_url", " ");
        // Only create() runs: a blank video_url makes the activity finish during creation, with a
        // toast and no player.
        SentryVideoPlayerActivity ended = Robolectric.buildActivity(SentryVideoPlayerActivity.class, blank).create().get();
        assertTrue(ended.isFinishing());
        assertNull(ended.player);
        assertEquals("播放地址无效", ShadowToast.getTextOfLatestToast());
    }
}
