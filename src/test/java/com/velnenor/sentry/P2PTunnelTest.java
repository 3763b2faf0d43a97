/*
 * Drives the P2P tunnel calls of the diplus bridge end to end. Before each test, GoncTunnel is
 * told to answer SECRET by forwarding to the headUnit server. The shared P2PManager.library hook
 * is also set to start a GoncTunnel session and relay its ready, error and stopped callbacks.
 * Tests call diplus, wait for the JavaScript callbacks it evaluates, and check the status JSON,
 * the saved settings and the local endpoint. After each test the shared P2PManager.INSTANCE is
 * stopped and the peer entry removed, because both outlive a single test.
 */
package com.velnenor.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velnenor.sentry.gonc.P2PManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.GoncTunnel;

/** The P2P jobs through diplus, with the tunnel library's stand-in forwarding to the head-unit stand-in. */
public class P2PTunnelTest extends BridgeTestBase {
    /**
     * Only this secret is registered with GoncTunnel.servePeer, so a tunnel started with any other
     * secret finds no peer.
     */
    private static final String SECRET = "car-7f3a";

    @Before
    public void useStandIn() {
        // Makes GoncTunnel answer SECRET by forwarding to the head unit's loopback port.
        GoncTunnel.servePeer(SECRET, "127.0.0.1:" + headUnit.port());
        // P2PManager.library is static, so replacing it routes every tunnel start in this test
        // through GoncTunnel, with its Callback adapted to the manager's events.
        P2PManager.library = (secret, udp, listen, events) -> {
            GoncTunnel.Session s = GoncTunnel.startP2PTunnel(secret, udp, listen, new GoncTunnel.Callback() {
                @Override public void ready(String endpoint) { events.ready(endpoint); }
                @Override public void error(String message) { events.error(message); }
                @Override public void stopped(int code) { events.stopped(code); }
            });
            // The returned stopper is what lets P2PManager end the GoncTunnel session.
            return s::stop;
        };
    }

    @After
    public void stopTunnel() {
        // Stopping the tunnel and then removing the peer keeps the next test from inheriting a
        // running tunnel or a served secret.
        P2PManager.INSTANCE.stop();
        GoncTunnel.removePeer(SECRET);
    }

    private static JSONObject arg(String script) throws Exception {
        // Cuts the JSON object out of an evaluated script, from its first '{' to its last '}'; for
        // example cb({"status":"connected"}) yields {"status":"connected"}.
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    private JSONObject connect() throws Exception {
        // The synchronous reply already says connecting. The test then waits up to 2 s for the
        // connecting callback and up to 5 s for the connected one, whose argument carries baseUrl
        // and localAddress.
        assertEquals("connecting", new JSONObject(diplus.startP2PTunnel(SECRET, "", "udp")).getString("status"));
        assertEquals("connecting", arg(awaitJs("onP2PStatusChange", 2000)).getString("status"));
        return arg(awaitJs("\"status\":\"connected\"", 5000));
    }

    @Test
    public void startReportsConnectingThenConnectedAndOffersTheHeadUnit() throws Exception {
        JSONObject up = connect();
        // A request through baseUrl must reach the head unit, which the recorded GET /api/getConfs
        // line proves.
        HttpURLConnection c = (HttpURLConnection) new URL(up.getString("baseUrl") + "/api/getConfs").openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(up.getString("baseUrl").startsWith("http://127.0.0.1:"));
        assertTrue(headUnit.requests().contains("GET /api/getConfs"));
    }

    @Test
    public void statusReportsAnUnansweredSecret() throws Exception {
        // No peer answers this secret, so an error status arrives; getP2PStatus then keeps the
        // message and leaves baseUrl empty.
        diplus.startP2PTunnel("nobody-has-this", "", "tcp");
        awaitJs("\"status\":\"error\"", 5000);
        JSONObject st = new JSONObject(diplus.getP2PStatus());
        assertFalse(st.getBoolean("success"));
        assertEquals("no peer answers this secret", st.getString("message"));
        assertEquals("", st.getString("baseUrl"));
    }

    @Test
    public void settingsReadBackWhatWasSaved() throws Exception {
        // The mode is matched regardless of case and stored lowercase, so UDP is read back as udp,
        // and an unknown mode such as carrier-pigeon falls back to tcp.
        diplus.startP2PTunnel("k-1", "tok", "UDP");
        JSONObject s = new JSONObject(diplus.getP2PSettings());
        assertEquals("k-1", s.getString("secret"));
        assertEquals("tok", s.getString("auth"));
        assertEquals("udp", s.getString("tunnelMode"));
        diplus.startP2PTunnel("k-1", "tok", "carrier-pigeon");
        assertEquals("tcp", new JSONObject(diplus.getP2PSettings()).getString("tunnelMode"));
    }

    @Test
    public void stopClosesTheTunnelAlsoWhenNothingRuns() throws Exception {
        String local = connect().getString("localAddress");
        JSONObject st = new JSONObject(diplus.stopP2PTunnel());
        assertEquals("idle", st.getString("status"));
        assertEquals("", st.getString("localAddress"));
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(local.substring(local.indexOf(':') + 1)))) {
            fail("tunnel port still open");
        } catch (IOException expected) {
            // closed
        }
        // A second stop, with nothing running, still reports success.
        assertTrue(new JSONObject(diplus.stopP2PTunnel()).getBoolean("success"));
    }

    @Test
    public void qrScanOpensAndItsDecoderSavesTheSecret() throws Exception {
        assertTrue(new JSONObject(diplus.launchP2PQRScan()).getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(P2PQRScanActivity.class.getName(), started.getComponent().getClassName());
        // Builds the scan activity from the captured Intent; without a camera it shows the toast
        // and finishes, but its frame decoder can still be fed.
        P2PQRScanActivity scan = Robolectric.buildActivity(P2PQRScanActivity.class, started).setup().get();
        assertEquals("没有可用的相机", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());

        // qrFrame renders the secret into a 240x240 luminance image. A blank frame decodes to
        // nothing and returns false, while the real frame returns true and saves the secret.
        byte[] luma = qrFrame("qr-secret-42", 240);
        assertFalse(scan.onLuminanceFrame(new byte[240 * 240], 240, 240, 240));
        assertTrue(scan.onLuminanceFrame(luma, 240, 240, 240));
        assertEquals("qr-secret-42", new JSONObject(diplus.getP2PSettings()).getString("secret"));
    }
}
