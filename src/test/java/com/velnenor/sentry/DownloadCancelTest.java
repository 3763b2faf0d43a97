/*
 * Checks that a download stopped midway, whether by cancelVideoDownload or by its connection being
 * closed, reports failure and leaves nothing in the download list. beforeActivity opens a relay on
 * a free loopback port and points the app's port pref at it. Each connection the app opens is
 * accepted, paired with a new connection to the head unit, and copied both ways by two pump
 * threads. The request-side pump arms a byte budget shared by the connection when it sees a video
 * stream request. The reply-side pump then stalls on the release latch once that budget is spent,
 * so the download stays in progress until closeRelay or a timeout frees it.
 */
package com.velnenor.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Cancelling a running download, or losing its link. The app reaches the head unit through a relay on loopback that, like a slow
 * link, passes only the first 2 KB of a video stream until the test releases it.
 */
public class DownloadCancelTest extends BridgeTestBase {
    /**
     * Opened in beforeActivity, which startBridge calls before building the activity, so even the
     * app's first connection goes through it; closing it after each test ends the accept loop with
     * an exception.
     */
    private ServerSocket relay;
    /**
     * Single use: once closeRelay counts it down, every stalled reply pump resumes, and any later
     * await returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each app-side socket the relay accepted. Copy-on-write lets the test thread iterate it while
     * the accept thread adds to it.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    @Override
    protected void beforeActivity(SharedPreferences.Editor e) {
        try {
            // Port 0 picks any free port; the socket is bound to loopback only.
            relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        e.putInt("port", relay.getLocalPort());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    // headUnit is already started, because startBridge starts it before calling
                    // beforeActivity.
                    Socket client = relay.accept(), upstream = new Socket("127.0.0.1", headUnit.port());
                    clients.add(client);
                    // One budget per connection, shared by both pumps. It stays unlimited until
                    // the request pump sees a video stream request and sets it to 2048.
                    AtomicLong budget = new AtomicLong(Long.MAX_VALUE);
                    pump(client.getInputStream(), upstream.getOutputStream(), null, budget);
                    // The reply pump draws on the budget. The request pump gets null as its reply
                    // budget, so it copies without limit.
                    pump(upstream.getInputStream(), client.getOutputStream(), budget, null);
                }
            } catch (Exception closed) {
                // relay closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Copies in to out; a video stream request (on requests) gives the reply (on replies) a 2 KB budget. */
    private void pump(InputStream in, OutputStream out, AtomicLong replies, AtomicLong requests) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (in; out) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    // ISO-8859-1 maps each byte to one char, so any bytes decode and the request
                    // line compares exactly as sent.
                    if (requests != null && new String(buf, 0, n, StandardCharsets.ISO_8859_1).startsWith("GET /api/videoStream")) requests.set(2048);
                    for (int off = 0, k; off < n; off += k) {
                        // With no budget the whole chunk may go. With one, e.g. 8192 bytes read
                        // and 2048 left, the first write is 2048 bytes; the budget then hits 0 and
                        // the next pass stalls.
                        long budget = replies == null ? n : replies.get();
                        if (budget <= 0) {
                            // Waits for closeRelay's countdown, or 20 seconds at most, then lifts
                            // the limit for the rest of this connection. k = 0 leaves off
                            // unchanged, so the unsent bytes are retried.
                            release.await(20, TimeUnit.SECONDS);
                            replies.set(Long.MAX_VALUE);
                            k = 0;
                            continue;
                        }
                        k = (int) Math.min(n - off, budget);
                        out.write(buf, off, k);
                        out.flush();
                        // The budget is subtracted after the write, and k never exceeds it, so it
                        // reaches exactly 0 at the 2 KB mark.
                        if (replies != null) replies.addAndGet(-k);
                    }
                }
            } catch (Exception closed) {
                // either side went away
            }
        });
        // Daemon threads, so a pump blocked on a read or on the latch cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void closeRelay() throws Exception {
        // Counted down before the close so stalled pumps stop waiting. Closing the server socket
        // ends only the accept loop; connections already accepted stay open until a peer closes
        // them.
        release.countDown();
        relay.close();
    }

    @Test
    public void cancelMidwayRemovesPartialDownload() throws Exception {
        // The reply to this request is held at 2 KB, so the progress callback that comes next must
        // report received below total.
        diplus.downloadVideoAsync("c1", DownloadsTest.KEY, "clip", "", "");
        JSONObject progress = DownloadsTest.payload(awaitJs("onVideoDownloadProgress", 10_000), "onVideoDownloadProgress");
        assertTrue(progress.getLong("received") < progress.getLong("total"));

        // A padded id still matches c1, so the id is trimmed before lookup.
        assertTrue(diplus.cancelVideoDownload(" c1 "));
        JSONObject result = DownloadsTest.payload(awaitJs("onVideoDownloadResult", 10_000), "onVideoDownloadResult");
        assertFalse(result.getBoolean("success"));
        assertEquals("已取消", result.getString("message"));
        // The list was empty before the download, so an empty list means the partial file is gone.
        assertEquals(0, new JSONArray(diplus.listDownloadedVideos()).length());
        // the finished task is no longer known, nor is one never started
        assertFalse(diplus.cancelVideoDownload("c1"));
        assertFalse(diplus.cancelVideoDownload("nope"));
    }

    @Test
    public void dropMidwayRemovesPartialDownload() throws Exception {
        diplus.downloadVideoAsync("c2", DownloadsTest.KEY, "clip", "", "");
        // Waiting for progress makes sure the transfer is under way and held at the 2 KB mark
        // before the link is cut.
        awaitJs("onVideoDownloadProgress", 10_000);
        // the link drops: the relay closes the app's connection
        for (Socket client : clients) client.close();
        JSONObject result = DownloadsTest.payload(awaitJs("onVideoDownloadResult", 10_000), "onVideoDownloadResult");
        assertFalse(result.getBoolean("success"));
        // The failure must come from the dropped link, so it must not carry the cancel message.
        assertFalse("已取消".equals(result.getString("message")));
        assertEquals(0, new JSONArray(diplus.listDownloadedVideos()).length());
    }
}
