package com.velnenor.sentry;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.velnenor.sentry.gonc.P2PManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.GoncTunnel;
import stubs.UpdateHubServer;

/**
 * The start command (tools/start.sh, see README): MainActivity under Robolectric with the head unit, the update hub
 * and the P2P tunnel pointed at the stand-ins in stubs/. It plays the page's part: each input line is a diplus method
 * and its arguments as a JSON array (or "back"); it prints the return value, the page callbacks and started activities.
 * Not a test of its own: surefire runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends BridgeTestBase {
    /** The P2P secret under which the tunnel stand-in reaches the head-unit stand-in. */
    static final String P2P_SECRET = "sentry-demo";

    private UpdateHubServer hub;

    @Override
    protected void beforeActivity(SharedPreferences.Editor e) {
        try {
            hub = new UpdateHubServer(new File("stubs/hub"));
            hub.start();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        e.putString("hub_url", hub.checkUrl());
        // A device has been up for longer than the 2.5 s between update checks; Robolectric's clock starts near 0,
        // where the start-up check would be dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        GoncTunnel.servePeer(P2P_SECRET, "127.0.0.1:" + headUnit.port());
        P2PManager.library = (secret, udp, listen, events) -> GoncTunnel.startP2PTunnel(secret, udp, listen,
                new GoncTunnel.Callback() {
                    @Override public void ready(String endpoint) { events.ready(endpoint); }
                    @Override public void error(String message) { events.error(message); }
                    @Override public void stopped(int code) { events.stopped(code); }
                })::stop;
    }

    @Test
    public void run() throws Exception {
        System.out.println("head unit " + headUnit.baseUrl() + ", hub " + hub.baseUrl() + ", P2P secret " + P2P_SECRET);
        idle();
        print();
        String input = System.getProperty("start.input", "/dev/stdin");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                try {
                    if (line.equals("back")) {
                        activity.getOnBackPressedDispatcher().onBackPressed();
                    } else {
                        call(line);
                    }
                } catch (Exception ex) {
                    System.out.println("error: " + ex);
                }
                idle();
                print();
            }
        } finally {
            P2PManager.INSTANCE.stop();
            hub.stop();
        }
    }

    private void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        for (Method m : SentryJsInterface.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                values[i] = t == int.class ? args.getInt(i) : t == long.class ? args.getLong(i)
                        : t == double.class ? args.getDouble(i) : t == boolean.class ? args.getBoolean(i) : args.getString(i);
            }
            System.out.println("= " + m.invoke(diplus, values));
            return;
        }
        System.out.println("no diplus method " + name + " taking " + args.length() + " arguments");
    }

    /** Runs the main looper for about a second and a half, while worker threads answer. */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void print() {
        for (String script : js()) System.out.println("js: " + script);
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null
                || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i + " " + i.getExtras());
        }
    }
}
