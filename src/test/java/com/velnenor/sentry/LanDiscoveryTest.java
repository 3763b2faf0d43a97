package com.velnenor.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;

import stubs.HeadUnitServer;

/**
 * discoverLanDevices through diplus, in the network namespace that tools/test.sh gives the test JVM: the
 * phone is 10.77.0.1, the head-unit stand-in listens on 10.77.0.9. Anywhere else this test fails without
 * scanning, since a scan would probe the machine's own private subnets.
 */
public class LanDiscoveryTest extends BridgeTestBase {
    private static final String HEAD_UNIT = "10.77.0.9";

    /**
     * Collects every IPv4 address as name=address in a sorted set, so order does not matter, but
     * any extra or missing interface or address fails.
     */
    private static void assertInTestNamespace() throws Exception {
        Set<String> v4 = new TreeSet<>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(n.getInetAddresses())) {
                if (a instanceof Inet4Address) v4.add(n.getName() + "=" + a.getHostAddress());
            }
        }
        assertEquals("not in the network namespace of tools/test.sh: no scan started",
                "[lo=127.0.0.1, sentry-hu=10.77.0.9, sentry-phone=10.77.0.1]", v4.toString());
    }

    @Test
    public void scanFindsTheHeadUnitWithItsAuthOnlyAndIgnoresNonPrivateHints() throws Exception {
        assertInTestNamespace();
        HeadUnitServer lan = new HeadUnitServer(new File("stubs/headunit"), "lan-key");
        // Port 0 lets the system choose a port, and lan.port() reports it.
        lan.start(HEAD_UNIT, 0);
        try {
            // The non-private hint adds no subnet, so scannedSubnets holds only the phone's own
            // prefix, 10.77.0.
            JSONObject found = new JSONObject(diplus.discoverLanDevices(lan.port(), "lan-key", "203.0.113.9"));
            assertTrue(found.getBoolean("success"));
            assertEquals(1, found.getInt("count"));
            JSONObject device = found.getJSONArray("devices").getJSONObject(0);
            assertEquals(HEAD_UNIT, device.getString("host"));
            assertEquals(lan.baseUrl(), device.getString("baseUrl"));
            assertEquals("[\"10.77.0.\"]", found.getJSONArray("scannedSubnets").toString());

            // Same server with the wrong auth: no device is counted, so the scan reports a device
            // only when its auth is accepted.
            JSONObject wrongAuth = new JSONObject(diplus.discoverLanDevices(lan.port(), "other", "head-unit.local"));
            assertEquals(0, wrongAuth.getInt("count"));
            assertEquals("[\"10.77.0.\"]", wrongAuth.getJSONArray("scannedSubnets").toString());
        } finally {
            lan.stop();
        }
    }
}
