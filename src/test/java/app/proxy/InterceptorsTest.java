/*
 * Robolectric tests of the clients HttpClients builds, run against a local head-unit server
 * started before and stopped after each test: one checks that the range interceptor corrects a
 * wrong Content-Range total after asking for the size with HEAD and caches it; the other checks
 * that the live bypass strips the Range header from live stream requests.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HeadUnitServer;

/** HttpClients' interceptors against the head-unit stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {
    private HeadUnitServer headUnit;

    @Before
    public void start() throws Exception {
        headUnit = new HeadUnitServer(new File("stubs/headunit"), "");
        headUnit.start();
    }

    @After
    public void stop() {
        headUnit.stop();
    }

    @Test
    public void rangeInterceptorRewritesAWrongTotal() throws Exception {
        String key = "0/20240501/20240501_083100";
        RangeInterceptor.contentLengths.clear(); // a total cached by an earlier download would skip the HEAD
        // The file's real length on disk is the total the corrected header must carry.
        long size = new File("stubs/headunit/videos/" + key + ".mp4").length();
        // /api/videoPlay reports the end of the range as the total
        Request request = new Request.Builder().url(headUnit.baseUrl() + "/api/videoPlay?key=" + key)
            .header("Range", "bytes=0-63").build();
        try (Response response = HttpClients.cachingClientFor(headUnit.baseUrl(), 2000, 2000, 2000).newCall(request).execute()) {
            assertEquals(206, response.code());
            // With bytes=0-63 the server's own header would end in /63; the interceptor puts the
            // file length in its place, while the body stays 64 bytes.
            assertEquals("bytes 0-63/" + size, response.header("Content-Range"));
            assertEquals(64, response.body().bytes().length);
        }
        // The corrected total is cached under "video:" plus the key, which lets a later request
        // skip the HEAD.
        assertEquals(Long.valueOf(size), RangeInterceptor.contentLengths.get("video:" + key));
        // The HEAD in the server's request log shows how the interceptor learned the real size.
        assertTrue(headUnit.requests().stream().anyMatch(r -> r.startsWith("HEAD /api/videoPlay?key=")));
    }

    @Test
    public void liveBypassDropsRangeOnLiveUrls() throws Exception {
        Request request = new Request.Builder().url(headUnit.baseUrl() + "/live/camera.flv").header("Range", "bytes=0-").build();
        // With the last flag true the bypass removes Range, so the live stream answers a plain 200
        // whose body starts with the FLV signature.
        try (Response response = HttpClients.clientFor(headUnit.baseUrl(), 2000, 2000, 2000, false, true).newCall(request).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.body().string().startsWith("FLV"));
        }
        // without the interceptor the live stream refuses the Range
        try (Response response = HttpClients.clientFor(headUnit.baseUrl(), 2000, 2000, 2000, false, false).newCall(request).execute()) {
            // 416 is Range Not Satisfiable: with the flag false the header reached the live stream
            // unchanged.
            assertEquals(416, response.code());
        }
    }
}
