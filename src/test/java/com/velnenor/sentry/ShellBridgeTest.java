/*
 * Calls the diplus bridge methods as the page does, against a headUnit server that expects auth
 * "k", and checks their JSON replies. Async calls answer by evaluating a window callback, which
 * awaitJs waits for and arg parses. Connection settings are tested, including their survival
 * across an activity restart. The remaining tests cover parameters and commands, video dirs,
 * files, info and URLs, live cameras, the app version, external links and asset reading.
 */
package com.velnenor.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The shell's "diplus" jobs, called as the page calls them, against the head-unit stand-in (auth "k"). */
public class ShellBridgeTest extends BridgeTestBase {
    /**
     * Recording key listed by getVideoFiles(0, "20240501").
     */
    static final String KEY = "0/20240501/20240501_083000";

    @Override
    protected String headUnitAuth() {
        return "k";
    }

    /** The argument of an evaluated {@code window.fn&&window.fn(json)}. */
    static JSONObject arg(String script) throws Exception {
        // Takes the text between the first '(' and the final character, e.g.
        // window.f&&window.f({"id":"p1"}) gives {"id":"p1"}; this relies on the script ending with
        // ')'.
        return new JSONObject(script.substring(script.indexOf("(") + 1, script.length() - 1));
    }

    static int freePort() throws Exception {
        // Binds port 0 and closes the socket again, returning a port that is very likely unused,
        // so connecting to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void activityLoadsThePageAndInjectsTheBridge() {
        assertEquals(MainActivity.ENTRY_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(diplus);
    }

    @Test
    public void connectionIsSetTestedAndSurvivesARestart() throws Exception {
        int port = headUnit.port();
        // Neither a port with nothing listening nor a wrong auth counts as success.
        JSONObject bad = new JSONObject(diplus.testApiConnection("127.0.0.1", freePort(), "k", false));
        assertFalse(bad.getBoolean("success"));
        assertFalse(new JSONObject(diplus.testApiConnection(" 127.0.0.1 ", port, "wrong", false)).getBoolean("success"));

        app.videoapi.VideoApiClient old = activity.serverConnection;
        // the prefs hold 127.0.0.1 from the start: a restart must read back the saved "localhost"
        JSONObject set = new JSONObject(diplus.setApiConnection(" localhost ", port, " k ", false));
        // Setting a connection shuts down the previous client's executor.
        assertTrue(old.executor.isShutdown());
        assertTrue(set.getBoolean("success"));
        assertEquals("http://localhost:" + port, set.getString("baseUrl"));
        JSONObject now = new JSONObject(diplus.getApiConnection());
        assertEquals(port, now.getInt("port"));
        assertEquals("k", now.getString("auth"));

        // The async set to an unused port answers through __onSetApiConnectionResult with its id
        // and success false.
        diplus.setApiConnectionAsync("a1", "127.0.0.1", freePort(), "k", false);
        JSONObject async = arg(awaitJs("__onSetApiConnectionResult", 10000));
        assertEquals("a1", async.getString("id"));
        assertFalse(async.getBoolean("success"));
        // the failed attempt kept the working connection
        assertTrue(diplus.ping());

        // Tears down the first activity and builds a new one; its freshly injected bridge must
        // read localhost from the saved prefs and still reach the head unit.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        SentryJsInterface bridge = (SentryJsInterface) shadowOf(again.webView).getJavascriptInterface("diplus");
        assertEquals("http://localhost:" + port, bridge.getApiBaseUrl());
        assertTrue(bridge.ping());
    }

    @Test
    public void pingAndPingAsync() throws Exception {
        assertTrue(diplus.ping());
        diplus.pingAsync("p1");
        // pingAsync reports back with the id it was given.
        JSONObject r = arg(awaitJs("__onPingResult", 10000));
        assertEquals("p1", r.getString("id"));
        assertTrue(r.getBoolean("ok"));
    }

    @Test
    public void parametersConfigurationAndCommands() throws Exception {
        // Bracketed names are replaced by their values inside the template text, e.g. "[车速] km/h"
        // gives "42 km/h".
        assertEquals("42", diplus.getDiPars("[车速]"));
        JSONArray batch = new JSONArray(diplus.getDiParsBatch("[\"[车速] km/h\",\"[档位]\"]"));
        assertEquals("42 km/h", batch.getString(0));
        assertEquals("D", batch.getString(1));
        diplus.getDiParsBatchAsync("b1", "[\"[转速]\"]");
        JSONObject r = arg(awaitJs("__onDiParsBatchResult", 10000));
        assertEquals("1800", r.getJSONArray("values").getString(0));
        assertEquals("1", new JSONObject(diplus.getConf("EnableTrigger")).getString("EnableTrigger"));
        // A blank command is refused without any /api/sendCmd request; a valid one changes the
        // value read back from 42 to 50.
        assertFalse(new JSONObject(diplus.sendCmd("  ")).getBoolean("success"));
        assertFalse(headUnit.requests().toString().contains("/api/sendCmd"));
        assertTrue(new JSONObject(diplus.sendCmd("车速=50")).getBoolean("success"));
        assertEquals("50", diplus.getDiPars("[车速]"));
    }

    @Test
    public void directoriesAndFiles() throws Exception {
        // getVideoDirs returns an array of objects with a dir field; called with 1 as its first
        // argument, the async variant lists a different dir.
        assertEquals("20240501", new JSONArray(diplus.getVideoDirs(0, 0, 0)).getJSONObject(0).getString("dir"));
        String files = diplus.getVideoFiles(0, "20240501");
        assertTrue(files, files.contains(KEY));
        diplus.getVideoDirsAsync("d1", 1, 0, 0);
        JSONObject dirs = arg(awaitJs("__onVideoDirsResult", 10000));
        assertTrue(dirs.getString("result").contains("20240502"));
        diplus.getVideoFilesAsync("f1", 0, "20240501");
        // The async variant wraps the same JSON string in a result field.
        assertEquals(files, arg(awaitJs("__onVideoFilesResult", 10000)).getString("result"));
    }

    @Test
    public void videoInfoSingleAsyncAndBatch() throws Exception {
        String info = diplus.getVideoInfo(KEY);
        assertFalse(new JSONObject(info).getString("thumbBase64").isEmpty());
        diplus.getVideoInfoAsync("i1", KEY);
        assertEquals(info, arg(awaitJs("__onVideoInfoResult", 10000)).getString("result"));
        // A batch with one unknown key still returns one entry per key.
        diplus.getVideoInfoBatchAsync("i2", "[\"" + KEY + "\",\"0/20240501/none\"]");
        JSONArray results = arg(awaitJs("__onVideoInfoBatchResult", 15000)).getJSONArray("results");
        assertEquals(2, results.length());
    }

    @Test
    public void previewUrlsAndProbe() throws Exception {
        JSONObject preview = new JSONObject(diplus.getVideoPreview(KEY, "720p"));
        assertEquals(KEY, preview.getString("key"));
        String base = "http://127.0.0.1:" + headUnit.port();
        // The stream URL goes straight to the head unit with the key URL-encoded and auth and
        // quality appended. The play and thumb URLs go through diplus.proxy with no auth, and an
        // empty quality adds no parameter.
        assertEquals(base + "/api/videoStream?key=0%2F20240501%2F20240501_083000&auth=k&quality=720p",
                diplus.getVideoStreamUrl(KEY, "720p"));
        assertEquals("https://diplus.proxy/api/videoStream?key=0%2F20240501%2F20240501_083000",
                diplus.getVideoPlayUrl(KEY, ""));
        assertTrue(diplus.getVideoThumbUrl(KEY).startsWith("https://diplus.proxy/api/videoInfo?key="));
        assertTrue(new JSONObject(diplus.probeVideoPlay(KEY)).getBoolean("success"));
    }

    @Test
    public void liveCamerasAndLiveProbe() throws Exception {
        JSONObject camera = new JSONArray(diplus.getLiveCameras()).getJSONObject(0);
        JSONObject probe = new JSONObject(diplus.probeLiveStreamUrl(camera.getString("url")));
        // The first camera's URL must show an FLV header, and a blank URL is refused.
        assertTrue(probe.toString(), probe.getBoolean("hasFlvHeader"));
        assertFalse(new JSONObject(diplus.probeLiveStreamUrl(" ")).getBoolean("success"));
    }

    @Test
    public void appVersion() throws Exception {
        JSONObject v = new JSONObject(diplus.getAppVersion());
        assertEquals(73, v.getInt("versionCode"));
        assertEquals(v.getString("versionName"), diplus.getAppVersionName());
    }

    @Test
    public void openExternalUrlRefusesBlank() throws Exception {
        // A blank URL starts nothing; a padded one is trimmed and opened with ACTION_VIEW.
        assertFalse(new JSONObject(diplus.openExternalUrl("  ")).getBoolean("success"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(new JSONObject(diplus.openExternalUrl(" https://example.invalid/a ")).getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.invalid/a"), started.getData());
    }

    @Test
    public void readAssetTextRefusesParentPaths() {
        // A leading slash is accepted, a path with .. yields an empty string, and a missing file
        // yields the text Unknown.
        assertTrue(diplus.readAssetText("/sentry.html").contains("window.__onBackPressed"));
        assertEquals("", diplus.readAssetText("../sentry.html"));
        assertEquals("Unknown", diplus.readAssetText("missing.txt"));
    }
}
