/*
 * Drives the download bridge of diplus against the head unit's files under stubs/headunit. It
 * covers async and sync downloads, the merged download list, sharing, deleting, ranged local
 * playback through the WebViewClient, and the disk caches for covers and video info. Expected
 * bytes are read straight from the recording's files under DATA, so each test compares what the
 * app saved or served with the source. Results come back either as JSON strings returned by diplus
 * or as scripts the app evaluated, which payload unwraps. Before each test the FileProvider roots
 * are cleared, and the base class builds a fresh activity.
 */
package com.velnenor.sentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Downloads, the download list, sharing, deleting, local playback and the cover cache, driven through "diplus". */
public class DownloadsTest extends BridgeTestBase {
    /**
     * The recording key as the app passes it to the head unit. DATA is the matching file stem on
     * disk, and bytes appends an extension to it. DownloadCancelTest uses it too.
     */
    static final String KEY = "0/20240501/20240501_083100";
    static final File DATA = new File("stubs/headunit/videos/0/20240501/20240501_083100");

    /** FileProvider keeps each authority's roots in a static cache, which would outlive this test's data dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on the library's private static field; the test fails here with
        // NoSuchFieldException if the field is absent.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static byte[] bytes(String ext) throws Exception {
        // The path is built by plain concatenation: ".mp4" gives the recording's video and ".jpg"
        // gives its cover.
        return Files.readAllBytes(new File(DATA.getPath() + ext).toPath());
    }

    /** The JSON argument of an evaluated {@code window.fn&&window.fn(json)}. */
    static JSONObject payload(String script, String fn) throws Exception {
        // Takes the text after "fn(" and drops the last character as the closing parenthesis. The
        // first "fn(" is in the call, because the guard "window.fn&&" has no parenthesis. For
        // example, "window.f&&window.f({...})" yields "{...}". DownloadCancelTest uses this too.
        return new JSONObject(script.substring(script.indexOf(fn + "(") + fn.length() + 1, script.length() - 1));
    }

    JSONObject download(String key, String label) throws Exception {
        // A synchronous download. On failure the assertion message carries the whole response.
        JSONObject r = new JSONObject(diplus.downloadVideo(key, label, "", ""));
        assertTrue(r.toString(), r.getBoolean("success"));
        return r;
    }

    /** The next activity started, which must be the share chooser; returns the shared stream. */
    Uri sharedStream() {
        // Runs the work posted to the main looper, so the chooser has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and that intent's stream extra is the shared
        // Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void downloadAsyncReportsProgressThenSavesFileWithMetadataAndCover() throws Exception {
        byte[] video = bytes(".mp4"), cover = bytes(".jpg");
        // The cover is cached first, here as a data URL, so the download can take it over.
        // thumbCacheSavesServesAndRemoves saves the same cover as bare Base64.
        assertTrue(diplus.saveVideoThumbDisk(KEY, "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(cover)));
        String meta = new JSONObject().put("sourceKey", KEY).put("displayTitle", "Front").put("videoType", 1).toString();
        diplus.downloadVideoAsync("d1", KEY, "Front 08:31", "", meta);

        // Progress comes before the result. awaitJs removes each script it matches, so the two
        // waits see two different callbacks.
        JSONObject progress = payload(awaitJs("onVideoDownloadProgress", 10_000), "onVideoDownloadProgress");
        assertEquals("d1", progress.getString("id"));
        assertEquals(video.length, progress.getLong("total"));
        assertTrue(progress.getLong("received") > 0);
        JSONObject result = payload(awaitJs("onVideoDownloadResult", 10_000), "onVideoDownloadResult");
        // The space and the colon in the label "Front 08:31" both became underscores, giving
        // Front_08_31.mp4.
        assertEquals("已保存到 Movies/守望/Front_08_31.mp4", result.getString("message"));
        assertTrue(result.getBoolean("success"));

        JSONArray list = new JSONArray(diplus.listDownloadedVideos());
        assertEquals(1, list.length());
        JSONObject item = list.getJSONObject(0);
        String id = item.getString("id");
        assertEquals("Front_08_31.mp4", item.getString("name"));
        assertEquals("Movies/守望", item.getString("folder"));
        assertEquals("Front", item.getString("displayTitle"));
        assertEquals(KEY, item.getString("sourceKey"));
        assertEquals(1, item.getInt("videoType"));
        // Reading the play URL through the content resolver must give the source video's exact
        // bytes.
        assertArrayEquals(video, read(activity.getContentResolver().openInputStream(Uri.parse(diplus.getLocalVideoPlayUrl(id)))));
        // the recording's cached cover became the download's own cover
        assertEquals("https://thumb.proxy/download-cover?id=" + URLEncoder.encode(id, "UTF-8"), item.getString("thumbUrl"));
        // The base class's get helper sends the request to the WebViewClient, not over the
        // network.
        WebResourceResponse coverResponse = get(item.getString("thumbUrl"), null);
        assertEquals("image/jpeg", coverResponse.getMimeType());
        assertArrayEquals(cover, read(coverResponse.getData()));
    }

    @Test
    public void downloadSyncSavesWithoutProgress() throws Exception {
        JSONObject r = download(KEY, "clip");
        assertEquals("Movies/守望/clip.mp4", r.getString("path"));
        // The "ms:" prefix marks a MediaStore entry; app-folder files get "file:" ids instead.
        assertTrue(r.getString("localId").startsWith("ms:"));
        // Drains posted work first, so any progress script would already be recorded when the
        // check runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js().stream().noneMatch(s -> s.contains("onVideoDownloadProgress")));
    }

    @Test
    public void downloadOfMissingRecordingReportsHttpStatusAndKeepsNothing() throws Exception {
        // A key for which the head unit has no file.
        JSONObject r = new JSONObject(diplus.downloadVideo("0/20240501/20990101_000000", "x", "", ""));
        assertFalse(r.getBoolean("success"));
        assertEquals("下载失败 HTTP 404", r.getString("message"));
        assertEquals(0, new JSONArray(diplus.listDownloadedVideos()).length());
    }

    @Test
    public void listJoinsMediaStoreAndAppFolderEntries() throws Exception {
        String msId = download(KEY, "clip").getString("localId");
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "守望");
        // mkdirs returns true only when it creates the folder, so the folder must not exist before
        // this test.
        assertTrue(folder.mkdirs());
        File old = new File(folder, "old.MP4");
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        // Adds an upper-case .MP4 file and a .txt file. The list must hold two entries, so the
        // .txt is left out and the extension match ignores case.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});

        JSONArray list = new JSONArray(diplus.listDownloadedVideos());
        assertEquals(2, list.length());
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < list.length(); i++) byId.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        assertEquals("clip.mp4", byId.get(msId).getString("name"));
        // App-folder entries are keyed by "file:" plus their absolute path and report an absolute
        // folder, while MediaStore entries report the relative "Movies/..." folder.
        JSONObject file = byId.get("file:" + old.getAbsolutePath());
        assertEquals(3, file.getLong("size"));
        assertEquals(folder.getAbsolutePath(), file.getString("folder"));
    }

    @Test
    public void shareStartsChooserForDownloadAndForRecording() throws Exception {
        String msId = download(KEY, "clip").getString("localId");
        assertEquals("已打开分享", new JSONObject(diplus.shareDownloadedVideo(msId)).getString("message"));
        // Sharing a MediaStore download passes its own play URL as the stream.
        assertEquals(diplus.getLocalVideoPlayUrl(msId), sharedStream().toString());

        JSONObject r = new JSONObject(diplus.shareVideo(KEY, "front clip", ""));
        assertTrue(r.toString(), r.getBoolean("success"));
        Uri uri = sharedStream();
        // A recording that was never downloaded is shared through the app's FileProvider, and the
        // stream yields the head unit's video bytes.
        assertEquals("com.velnenor.sentry.fileprovider", uri.getAuthority());
        assertArrayEquals(bytes(".mp4"), read(activity.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void deleteRemovesDownloadAndRefusesUnknownIds() throws Exception {
        String msId = download(KEY, "clip").getString("localId");
        // A padded id is accepted. A second delete of the same id then fails, just like an unknown
        // number, a non-numeric one and a bare file name.
        JSONObject r = new JSONObject(diplus.deleteDownloadedVideo(" " + msId + " "));
        assertEquals("已删除", r.getString("message"));
        assertTrue(r.getBoolean("success"));
        assertEquals(0, new JSONArray(diplus.listDownloadedVideos()).length());
        for (String id : Arrays.asList(msId, "ms:999", "ms:x", "clip.mp4")) {
            assertEquals(id, "无效文件", new JSONObject(diplus.deleteDownloadedVideo(id)).getString("message"));
        }
    }

    @Test
    public void appFolderFilesShareAndDeleteButNothingOutsideIt() throws Exception {
        File movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The sibling's name begins with the app folder's name, so this checks that containment is
        // judged by folder and not by string prefix.
        File folder = new File(movies, "守望"), sibling = new File(movies, "守望2");
        assertTrue(folder.mkdirs() && sibling.mkdirs());
        File inside = new File(folder, "a.mp4"), outside = new File(sibling, "b.mp4");
        Files.write(inside.toPath(), new byte[] {7, 8});
        Files.write(outside.toPath(), new byte[] {9});

        diplus.shareDownloadedVideo("file:" + inside.getAbsolutePath());
        assertArrayEquals(new byte[] {7, 8}, read(activity.getContentResolver().openInputStream(sharedStream())));
        // Both a direct path outside the folder and a ".." path that resolves outside it are
        // refused.
        for (String id : Arrays.asList("file:" + outside.getAbsolutePath(), "file:" + folder.getAbsolutePath() + "/../守望2/b.mp4")) {
            assertEquals("无效文件", new JSONObject(diplus.deleteDownloadedVideo(id)).getString("message"));
        }
        assertTrue(outside.exists());
        assertEquals("已删除", new JSONObject(diplus.deleteDownloadedVideo("file:" + inside.getAbsolutePath())).getString("message"));
        assertFalse(inside.exists());
    }

    @Test
    public void localVideoRouteAnswersRangeRequest() throws Exception {
        byte[] video = bytes(".mp4");
        String msId = download(KEY, "clip").getString("localId");
        // The play URL is a MediaStore content Uri, while the web URL goes through the
        // WebViewClient route.
        assertTrue(diplus.getLocalVideoPlayUrl(msId).startsWith("content://media/"));
        String url = diplus.getLocalVideoWebPlayUrl(msId);
        assertEquals("https://local.proxy/localVideo?localId=" + URLEncoder.encode(msId, "UTF-8"), url);

        // Bytes 100 to 199 inclusive, which is 100 bytes and matches copyOfRange with its
        // exclusive end at 200.
        WebResourceResponse r = get(url, "bytes=100-199");
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 100-199/" + video.length, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 100, 200), read(r.getData()));
        // An unknown MediaStore id gives 404.
        assertEquals(404, get(diplus.getLocalVideoWebPlayUrl("ms:999"), null).getStatusCode());
        // the entry's file removed after it was listed: 404, not a throw out of the WebViewClient
        try (Cursor c = activity.getContentResolver().query(Uri.parse(diplus.getLocalVideoPlayUrl(msId)), new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst() && new File(c.getString(0)).delete());
        }
        assertEquals(404, get(url, null).getStatusCode());
    }

    @Test
    public void thumbCacheSavesServesAndRemoves() throws Exception {
        byte[] cover = bytes(".jpg");
        // Before anything is saved, the has-check is false and the URL is an empty string.
        assertFalse(diplus.hasVideoThumbDisk(KEY));
        assertEquals("", diplus.getVideoThumbDiskUrl(KEY));
        assertTrue(diplus.saveVideoThumbDisk(KEY, Base64.getEncoder().encodeToString(cover)));
        // The key is trimmed, so padding still finds the cached cover.
        assertTrue(diplus.hasVideoThumbDisk(" " + KEY + " "));
        String url = diplus.getVideoThumbDiskUrl(KEY);
        assertEquals("https://thumb.proxy/cover?key=" + URLEncoder.encode(KEY, "UTF-8"), url);
        WebResourceResponse r = get(url, null);
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(cover, read(r.getData()));

        // Returns how many covers were removed: the cached key counts, the unknown one does not.
        assertEquals(1, diplus.removeVideoThumbDiskBatch(new JSONArray().put(KEY).put("0/x/none").toString()));
        assertFalse(diplus.hasVideoThumbDisk(KEY));
        assertEquals(404, get(url, null).getStatusCode());
        // A key that decodes to a blank space is rejected with 400 rather than looked up.
        assertEquals(400, get("https://thumb.proxy/cover?key=%20", null).getStatusCode());
    }

    @Test
    public void videoInfoIsKeptOnDisk() throws Exception {
        String info = diplus.getVideoInfo(KEY);
        // getVideoInfo also stores what it returns: the cache file's UTF-8 text equals the
        // returned string.
        assertEquals(info, new String(Files.readAllBytes(DiskCache.getVideoInfoFile(activity, KEY).toPath()), StandardCharsets.UTF_8));
    }
}
