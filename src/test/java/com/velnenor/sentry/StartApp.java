package com.velnenor.sentry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;

import com.velnenor.sentry.gonc.P2PManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.GoncTunnel;
import stubs.HeadUnitServer;
import stubs.UpdateHubServer;

/**
 * The start command (tools/start.sh, see README): MainActivity under Robolectric with the head unit, the update hub
 * and the P2P tunnel pointed at the stand-ins in stubs/, and a second head-unit stand-in on the run's LAN address.
 * It plays the page's and the host's part: each input line is a diplus method and its arguments as a JSON array, or
 * a host input (back, click, cancel, alert, confirm, get, qr). It prints the return value, the page callbacks, started
 * activities, shown dialogs and toasts; it opens the app's own screens as Android would and closes them when they
 * finish. Not a test of its own: surefire runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends BridgeTestBase {
    /** The P2P secret under which the tunnel stand-in reaches the head-unit stand-in. */
    static final String P2P_SECRET = "sentry-demo";

    private UpdateHubServer hub;
    /** The head-unit stand-in on the LAN of tools/netns/bin/java, where discoverLanDevices looks. */
    private HeadUnitServer lan;
    /** The screens opened over MainActivity, the top one last. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Set<Dialog> printedDialogs = new HashSet<>();
    /** The page's alert/confirm calls whose dialog is not answered yet, with their kind. */
    private final Map<JsResult, String> pageCalls = new HashMap<>();
    private int toasts;

    @Override
    protected void beforeActivity(SharedPreferences.Editor e) {
        try {
            hub = new UpdateHubServer(new File("stubs/hub"));
            hub.start();
            lan = new HeadUnitServer(new File("stubs/headunit"), "");
            lan.start("10.77.0.9", 8988);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        e.putString("hub_url", hub.checkUrl());
        // A device has been up for longer than the 2.5 s between update checks; Robolectric's clock starts near 0,
        // where the start-up check would be dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // The phone has a camera: the QR scan screen stays open, and "qr" lines are what it sees.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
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
        System.out.println("head unit " + headUnit.baseUrl() + ", LAN head unit " + lan.baseUrl() + ", hub " + hub.baseUrl()
                + ", P2P secret " + P2P_SECRET);
        idle();
        print();
        String input = System.getProperty("start.input", "/dev/stdin");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                String[] word = line.split(" ", 2);
                String rest = word.length > 1 ? word[1].trim() : "";
                try {
                    switch (word[0]) {
                        case "back" -> back(rest);
                        case "click" -> click(rest);
                        case "cancel" -> backToDialog(dialog());
                        case "alert", "confirm" -> pageCall(word[0], rest);
                        case "get" -> fetch(rest.split(" "));
                        case "qr" -> qr(rest);
                        default -> call(line);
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
            lan.stop();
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

    /**
     * The system back button: a dialog showing over the top activity gets it, else the top screen, else MainActivity,
     * whose page answers with pageAnswer.
     */
    private void back(String pageAnswer) throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        Context owner = shown == null ? null : shown.getContext();
        while (owner instanceof ContextWrapper w && !(owner instanceof Activity)) owner = w.getBaseContext();
        if (shown != null && shown.isShowing() && owner == top()) {
            backToDialog(shown);
            return;
        }
        if (!screens.isEmpty()) {
            ((ComponentActivity) screens.getLast().get()).getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        int wentBack = shadowOf(activity.webView).getGoBackInvocations();
        activity.getOnBackPressedDispatcher().onBackPressed();
        if (pageAnswer.isEmpty()) return;
        print();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.isFinishing() ? "app: finished"
                : shadowOf(activity.webView).getGoBackInvocations() > wentBack ? "app: WebView went back" : "app: page kept it");
    }

    /** The activity on top: the last screen opened, else MainActivity. */
    private Activity top() {
        return screens.isEmpty() ? activity : screens.getLast().get();
    }

    /** The back key on a showing dialog: a cancelable one is cancelled, another stays. */
    private static void backToDialog(Dialog d) {
        d.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(d.isShowing() ? "dialog: stays" : "dialog: cancelled");
    }

    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog is showing");
        return (AlertDialog) d;
    }

    private void click(String text) {
        for (Button b : buttons(dialog())) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
                return;
            }
        }
        System.out.println("no button " + text);
    }

    /** The dialog's shown buttons: positive, negative, neutral. */
    private static List<Button> buttons(AlertDialog d) {
        List<Button> shown = new ArrayList<>();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE) shown.add(b);
        }
        return shown;
    }

    /** The page calls alert(text) or confirm(text); the WebView hands it to the app's WebChromeClient. */
    private void pageCall(String kind, String text) {
        boolean confirm = kind.equals("confirm");
        JsResult result = new JsResult(r -> printPageGot(pageCalls.remove(r), r.getResult())) { };
        pageCalls.put(result, kind);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        boolean handled = confirm ? chrome.onJsConfirm(activity.webView, MainActivity.ENTRY_URL, text, result)
                : chrome.onJsAlert(activity.webView, MainActivity.ENTRY_URL, text, result);
        if (!handled) System.out.println("the app left it to the WebView's own dialog");
    }

    private static void printPageGot(String kind, boolean result) {
        System.out.println("page: " + kind + "() returned " + (kind.equals("confirm") ? result : "undefined"));
    }

    /** A GET the page makes, answered by the app's WebViewClient. */
    private void fetch(String[] urlAndRange) throws Exception {
        WebResourceResponse r = get(urlAndRange[0], urlAndRange.length > 1 ? urlAndRange[1] : null);
        if (r == null) {
            System.out.println("the app left it to the WebView");
            return;
        }
        int bytes = r.getData() == null ? 0 : read(r.getData()).length;
        String range = header(r, "Content-Range");
        System.out.println(r.getStatusCode() + " " + r.getMimeType() + (range == null ? "" : ", Content-Range " + range)
                + ", " + bytes + " bytes");
    }

    /** The QR scan screen's camera sees a QR code holding text. */
    private void qr(String text) throws Exception {
        if (screens.isEmpty() || !(screens.getLast().get() instanceof P2PQRScanActivity scan)) {
            System.out.println("no QR scan screen is open");
            return;
        }
        scan.onLuminanceFrame(qrFrame(text, 240), 240, 240, 240);
    }

    /** Runs the main looper for about a second and a half, while worker threads answer. */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void print() throws Exception {
        for (String script : js()) System.out.println("js: " + script);
        for (JsResult r : new ArrayList<>(pageCalls.keySet())) {
            if (shadowOf(r).wasCancelled()) printPageGot(pageCalls.remove(r), false);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && printedDialogs.add(d) && d instanceof AlertDialog a) {
                StringBuilder text = new StringBuilder("dialog: ").append(a.<TextView>findViewById(androidx.appcompat.R.id.alertTitle).getText())
                        .append(" | ").append(a.<TextView>findViewById(android.R.id.message).getText()).append(" |");
                for (Button b : buttons(a)) text.append(" [").append(b.getText()).append(']');
                System.out.println(text);
            }
        }
        Activity top = top();
        for (Intent i; (i = shadowOf(top).getNextStartedActivity()) != null
                || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i + " " + i.getExtras());
            ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(activity.getPackageName())) {
                if (screens.isEmpty()) controller.pause().stop();
                screens.addLast(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i).setup());
                System.out.println("opened: " + c.getShortClassName());
            }
        }
        while (!screens.isEmpty() && screens.getLast().get().isFinishing()) {
            ActivityController<? extends Activity> closed = screens.removeLast();
            closed.pause().stop().destroy();
            System.out.println("closed: " + closed.get().getLocalClassName());
            if (screens.isEmpty()) controller.restart().resume();
            print();
        }
        if (!screens.isEmpty() && screens.getLast().get() instanceof SentryVideoPlayerActivity p && p.player != null) {
            System.out.println("player: " + p.<MaterialToolbar>findViewById(R.id.videoToolbar).getTitle() + ", state "
                    + p.player.getPlaybackState() + ", at " + p.player.getCurrentPosition() + " of " + p.player.getDuration() + " ms");
        }
    }
}
