/*
 * Robolectric tests of the LAN host search, on loopback only: one runs ProbeTask directly against
 * a local head-unit server and a closed port and checks that exactly one of three probes reports a
 * device; the other asks HostFinder for candidates from a hinted address, with tethering shadowed
 * so the lookup returns.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import android.net.TetheringManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.videoapi.ProbeTask;
import stubs.HeadUnitServer;

/** HostFinder's LAN probe, on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class HostFinderTest {

    @Test
    public void probeFindsTheHeadUnitOnLoopback() throws Exception {
        HeadUnitServer headUnit = new HeadUnitServer(new File("stubs/headunit"), "k");
        headUnit.start();
        int closed;
        // Binding port 0 and closing the socket at once leaves a loopback port that is very likely
        // closed, so the third probe meets a refused connection.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        ConcurrentLinkedQueue<JSONObject> found = new ConcurrentLinkedQueue<>();
        // Each of the three probes counts the latch down whether it finds a device or not, so a
        // count of 0 afterwards shows every task finished.
        CountDownLatch latch = new CountDownLatch(3);
        ConcurrentHashMap<?, ?> clients = new ConcurrentHashMap<>();
        try {
            // run() is called on this thread, so each probe completes before the next starts and
            // nothing has to wait on the latch.
            new ProbeTask(null, "127.0.0.1", headUnit.port(), "k", found, latch, clients).run();
            new ProbeTask(null, "127.0.0.1", headUnit.port(), "wrong", found, latch, clients).run();
            new ProbeTask(null, "127.0.0.1", closed, "k", found, latch, clients).run();
        } finally {
            headUnit.stop();
        }
        assertEquals(0, latch.getCount());
        // Of the right key, the wrong key and the closed port, only one probe adds an entry to
        // found.
        assertEquals(1, found.size());
        JSONObject device = found.peek();
        assertEquals("127.0.0.1", device.getString("host"));
        assertEquals(headUnit.port(), device.getInt("port"));
        assertEquals(headUnit.baseUrl(), device.getString("baseUrl"));
    }

    /** Tethering under Robolectric blocks forever on SDK 35; no interface is tethered here. */
    @Implements(value = TetheringManager.class, isInAndroidSdk = false)
    public static class NoTethering {
        /**
         * Robolectric's shadow replaces the platform method; the empty array tells findCandidates
         * that no interface is tethered.
         */
        @Implementation
        protected String[] getTetheredIfaces() {
            return new String[0];
        }
    }

    @Test
    @Config(shadows = NoTethering.class)
    public void theHintedHostIsNotTakenForThePhone() {
        // candidates only: nothing is probed
        SubnetInfo hint = HostFinder.INSTANCE.findCandidates(RuntimeEnvironment.getApplication(), "10.0.0.5").get(0);
        assertEquals("10.0.0.", hint.getPrefix());
        // The local IP stays empty: the hinted host is not treated as this phone's own address.
        assertEquals("", hint.getLocalIp());
    }
}
