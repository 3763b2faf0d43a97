/*
 * Runs one piece of concurrent probing work in one of two modes, and the constructor used picks
 * the mode. Mode 0 checks one stream path for a recording and writes the outcome into a shared
 * results array at its own index. Mode 1 checks one host and port, and adds a descriptor to a
 * shared queue when the host answers. The general-purpose fields hold different types in each
 * mode. After its probe the task counts the shared latch down once, whether the probe succeeds or
 * fails, so the caller waiting on the latch can continue.
 */
package app.videoapi;

import android.net.Network;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import app.bridge.HostFinder;
import app.proxy.NetUtils;

public final class ProbeTask implements Runnable {
    /**
     * 0 selects the stream-path probe and 1 the host probe; only the constructors set it.
     */
    public final int mode;

    /**
     * Holds the JSONObject[] results array in mode 0 and the Network in mode 1.
     */
    public final Object context;


    /**
     * Holds the path string in mode 0 and the queue that collects found hosts in mode 1.
     */
    public final Serializable output;

    public final String target;

    public final CountDownLatch latch;

    public final String auth;
    /**
     * Holds the result slot index in mode 0 and the port being probed in mode 1.
     */
    public final int port;
    /**
     * Holds the trimmed recording key in mode 0 and the client cache passed to
     * HostFinder.cachedClient in mode 1.
     */
    public final Serializable extra;

    /**
     * Builds a mode 0 task. Each task sharing a results array needs its own index, and the latch
     * must be sized to the number of tasks, as probeStreamPath does.
     */
    public ProbeTask(JSONObject[] results, int index, String baseUrl, String auth, String path, String trimmedKey, CountDownLatch latch) {
        this.mode = 0;
        this.context = results;
        this.port = index;
        this.target = baseUrl;
        this.auth = auth;
        this.output = path;
        this.extra = trimmedKey;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 1: {
                    Network network = (Network) this.context;
                    String host = this.target;
                    int hostPort = this.port;
                    String authKey = this.auth;
                    ConcurrentLinkedQueue found = (ConcurrentLinkedQueue) this.output;
                    CountDownLatch countDownLatch = this.latch;
                    ConcurrentHashMap clientCache = (ConcurrentHashMap) this.extra;
                    List list = HostFinder.privateSubnets;
                    try {
                        List list2 = HostFinder.privateSubnets;
                        // Only a host for which probeHost returns true is recorded. Exceptions
                        // from the probe are swallowed, so one unreachable host cannot abort a
                        // scan.
                        if (HostFinder.probeHost(hostPort, host, authKey, HostFinder.cachedClient(clientCache, network))) {
                            String baseUrl = NetUtils.buildBaseUrl(host, hostPort);
                            found.add(new JSONObject().put("host", host).put("port", hostPort).put("baseUrl", baseUrl));
                        }
                    } catch (Exception unused) {
                    } catch (Throwable th2) {
                        // Errors still release the latch before they propagate, so waiters are not
                        // held until their timeout.
                        countDownLatch.countDown();
                        throw th2;
                    }
                    countDownLatch.countDown();
                    return;
                }
                default: {
                    String baseUrl = this.target;
                    int index = this.port;
                    String authKey = this.auth;
                    JSONObject[] results = (JSONObject[]) this.context;
                    String path = (String) this.output;
                    String trimmedKey = (String) this.extra;
                    CountDownLatch countDownLatch = this.latch;
                    try {
                        results[index] = VideoProbe.probe(baseUrl, authKey, path, trimmedKey);
                    } catch (Exception e) {
                        // On any exception the slot still gets a non-playable entry with the path
                        // and the exception message, or an empty string when the message is null.
                        JSONObject failed = new JSONObject().put("path", path).put("playable", false);
                        String message = e.getMessage();
                        results[index] = failed.put("error", message != null ? message : "");
                    } finally {
                        // The finally block counts down even when the probe throws an Error.
                        countDownLatch.countDown();
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a mode 1 task, one per host and port candidate, with all tasks of a scan sharing the
     * queue, latch and client cache.
     */
    public ProbeTask(Network network, String host, int port, String auth, ConcurrentLinkedQueue found, CountDownLatch latch, ConcurrentHashMap clientCache) {
        mode = 1;
        context = network;
        target = host;
        this.port = port;
        this.auth = auth;
        output = found;
        this.latch = latch;
        extra = clientCache;
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
