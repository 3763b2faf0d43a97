/*
 * Robolectric tests of VideoApiClient against a local head-unit HTTP server fed from a data
 * folder: auth placement and fallbacks on 404 and 401, live camera parsing, templates and command
 * replies, stream path probing, and thumbnails as Base64. Most tests start server and client
 * through start(); the raw-socket probe test sets client itself, and the @After method shuts down
 * whatever was created.
 */
package app.videoapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HeadUnitServer;

/** VideoApiClient against the head-unit stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VideoApiClientTest {
    private static final String KEY = "0/20240501/20240501_083000";
    private HeadUnitServer headUnit;
    private VideoApiClient client;

    /**
     * Server and client get separate auth values, so a test can pair a matching or mismatching
     * one; the base URL ends in a slash, and the request log in the first test shows no doubled
     * slash.
     */
    private VideoApiClient start(File data, String auth, String clientAuth) throws Exception {
        headUnit = new HeadUnitServer(data, auth);
        headUnit.start();
        client = new VideoApiClient(headUnit.baseUrl() + "/", clientAuth, false, false, 0);
        return client;
    }

    @After
    public void stop() {
        // Both null checks are needed because a test may fail before start() runs or never call
        // it.
        if (client != null) client.shutdown();
        if (headUnit != null) headUnit.stop();
    }

    @Test
    public void authGoesLastAndFailuresFallBack() throws Exception {
        // The client's auth has spaces around it; the request log below shows it trimmed and
        // appended as the last query parameter.
        VideoApiClient c = start(new File("stubs/headunit"), "s3cret", " s3cret ");
        assertEquals("20240501", new JSONArray(c.getVideoDirs(0, 0L, 0L)).getJSONObject(0).getString("dir"));
        List<String> log = headUnit.requests();
        assertEquals("GET /api/videoDirs?type=0&startTime=0&endTime=0&auth=s3cret", log.get(log.size() - 1));
        // a 404 falls back to the empty answer
        assertEquals("", c.getVideoPreview("0/20240501/none", ""));
        assertEquals("", c.fetchVideoInfo("0/20240501/none"));
        // a wrong auth gets 401 everywhere
        VideoApiClient wrong = new VideoApiClient(headUnit.baseUrl(), "guess", false, false, 0);
        try {
            // With 401 each call returns its own fallback: an empty JSON array, "Unknown" for a
            // template, or false for the connection check.
            assertEquals("[]", wrong.getVideoFiles(0, "20240501"));
            assertEquals("Unknown", wrong.queryTextValue("[车速]"));
            assertFalse(wrong.checkConnection());
            // The same server tells the wrong and the right auth apart through checkConnection
            // alone.
            assertTrue(c.checkConnection());
        } finally {
            wrong.shutdown();
        }
    }

    @Test
    public void liveCamerasTakeTheFirstArrayOfAnObject() throws Exception {
        JSONArray cameras = new JSONArray(start(new File("stubs/headunit"), "", "").getLiveCameras());
        // The server answers with an object; the client takes its first array, here a single
        // camera whose URL points at the server's live path.
        assertEquals(1, cameras.length());
        assertEquals(headUnit.baseUrl() + "/live/camera.flv", cameras.getJSONObject(0).getString("url"));
    }

    @Test
    public void templatesAndCommands() throws Exception {
        VideoApiClient c = start(new File("stubs/headunit"), "", "");
        // Each array element is resolved separately; the second fills two templates in one string
        // and keeps the space between them.
        assertEquals("[\"42\",\"D 1800\"]", c.resolveTemplates("[\"[车速]\",\"[档位] [转速]\"]"));
        // a reply with "success" is passed on as it is
        assertEquals("{\"success\":true,\"message\":\"车速=88\"}", c.sendCommand("车速=88"));
        // a bare {val} reply is wrapped
        JSONObject read = new JSONObject(c.sendCommand("[车速] km/h"));
        // The wrapped reply carries the value in both message and val, with success set true.
        assertTrue(read.getBoolean("success"));
        assertEquals("88 km/h", read.getString("message"));
        assertEquals("88 km/h", read.getString("val"));
    }

    @Test
    public void probeChoosesThePlayablePathAndRemembersIt() throws Exception {
        // The stub data is copied into a temp folder so conf.properties can be rewritten without
        // touching the shared files.
        Path data = Files.createTempDirectory("headunit");
        Path from = new File("stubs/headunit").toPath();
        try (var files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(p)) {
                    Files.createDirectories(data.resolve(from.relativize(p)).getParent());
                    Files.copy(p, data.resolve(from.relativize(p)));
                }
            }
        }
        // StreamApi names the path the server serves videos on, which the probe must find even
        // though its first attempt fails.
        Files.writeString(data.resolve("conf.properties"), "StreamApi=/api/videoPlay\n");
        VideoApiClient c = start(data.toFile(), "", "");
        JSONObject probe = new JSONObject(c.probeStreamPath(KEY));
        assertTrue(probe.getBoolean("success"));
        assertEquals("/api/videoPlay", probe.getString("recommendedPath"));
        JSONObject first = probe.getJSONArray("attempts").getJSONObject(0);
        // The first attempted path answers 404 and is marked not playable, so the probe moves on
        // to the next one.
        assertEquals(404, first.getInt("httpCode"));
        assertFalse(first.getBoolean("playable"));
        // The chosen path is remembered, and resolveVideoUrl then builds URLs on it with the key's
        // slashes encoded as %2F.
        assertEquals("/api/videoPlay", c.getVideoPlayApiPath());
        assertEquals(headUnit.baseUrl() + "/api/videoPlay?key=0%2F20240501%2F20240501_083000", c.resolveVideoUrl(KEY, "origin"));
    }

    @Test
    public void probeReadsOnlyTheHeadOfAWholeVideoAnswer() throws Exception {
        // a server that ignores Range and answers 200 with a long video, whose rest is still to come
        byte[] head = new byte[64];
        // Bytes 4 to 7 spell ftyp, where an MP4 file's first box names its type; the other bytes
        // stay zero.
        System.arraycopy("ftyp".getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4);
        List<Socket> open = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        open.add(s);
                        OutputStream out = s.getOutputStream();
                        // Content-Length promises 100000000 bytes but only 64 are sent and the
                        // socket stays open, so a probe that read the whole body would block.
                        out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 100000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        out.write(head);
                        out.flush();
                    }
                } catch (Exception closed) {
                    // server closed
                }
            });
            // A daemon thread cannot keep the test JVM alive; closing the server socket ends its
            // accept loop through the caught exception.
            accept.setDaemon(true);
            accept.start();
            client = new VideoApiClient("http://127.0.0.1:" + server.getLocalPort() + "/", "", false, false, 0);
            JSONObject probe = new JSONObject(client.probeStreamPath(KEY));
            assertTrue(probe.toString(), probe.getBoolean("success"));
            JSONObject first = probe.getJSONArray("attempts").getJSONObject(0);
            assertEquals(200, first.getInt("httpCode"));
            // A bytesRead of 64 shows the probe stopped after the head rather than waiting for the
            // promised length.
            assertEquals(64, first.getInt("bytesRead"));
        } finally {
            // Closing the accepted sockets ends the responses that were left open.
            for (Socket s : open) s.close();
        }
    }

    @Test
    public void videoInfoImagesBecomeThumbBase64() throws Exception {
        VideoApiClient c = start(new File("stubs/headunit"), "", "");
        String second = "1/20240502/20240502_174500";
        // Two keys are asked for in one call; each item's info carries the JPEG stored beside its
        // video, encoded as Base64.
        JSONArray infos = new JSONArray(c.getVideoInfos(new JSONArray().put(KEY).put(second).toString()));
        for (int i = 0; i < 2; i++) {
            JSONObject item = infos.getJSONObject(i);
            byte[] jpeg = Files.readAllBytes(new File("stubs/headunit/videos/" + item.getString("key") + ".jpg").toPath());
            assertArrayEquals(jpeg, Base64.getDecoder().decode(item.getJSONObject("info").getString("thumbBase64")));
        }
        // The second item keeps the second key, so the answer follows the order of the request.
        assertEquals(second, infos.getJSONObject(1).getString("key"));
    }
}
