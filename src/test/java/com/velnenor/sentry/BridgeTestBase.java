package com.velnenor.sentry;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.TetheringManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.HeadUnitServer;

/**
 * Shared base of the bridge tests: the head-unit stand-in on loopback, the app's prefs pointed at it, MainActivity
 * built by Robolectric, the injected "diplus" object, and every script the app evaluated in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTestBase.RecordingWebView.class, BridgeTestBase.NoTethering.class})
public abstract class BridgeTestBase {
    protected HeadUnitServer headUnit;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SentryJsInterface diplus;

    /** Auth the head-unit stand-in requires and the app's prefs carry. */
    protected String headUnitAuth() {
        return "";
    }

    /** Hook for more prefs, written before the activity is built. */
    protected void beforeActivity(SharedPreferences.Editor e) {
    }

    @Before
    public void startBridge() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        headUnit = new HeadUnitServer(new File("stubs/headunit"), headUnitAuth());
        headUnit.start();
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("velnenor_sentry_prefs", 0).edit()
                .putString("host", "127.0.0.1")
                .putInt("port", headUnit.port())
                .putString("auth", headUnitAuth())
                .putBoolean("secure", false);
        beforeActivity(e);
        e.commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        diplus = (SentryJsInterface) shadowOf(activity.webView).getJavascriptInterface("diplus");
    }

    @After
    public void stopBridge() {
        try {
            if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        } finally {
            if (headUnit != null) headUnit.stop();
        }
    }

    /** Every script evaluated in the WebView since the last call; the record is cleared. */
    protected List<String> js() {
        synchronized (RecordingWebView.SCRIPTS) {
            List<String> out = new ArrayList<>(RecordingWebView.SCRIPTS);
            RecordingWebView.SCRIPTS.clear();
            return out;
        }
    }

    /** Idles the main looper in small steps until a script containing fragment is evaluated; returns it. */
    protected String awaitJs(String fragment, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (RecordingWebView.SCRIPTS) {
                for (int i = 0; i < RecordingWebView.SCRIPTS.size(); i++) {
                    String s = RecordingWebView.SCRIPTS.get(i);
                    if (s.contains(fragment)) {
                        RecordingWebView.SCRIPTS.remove(i);
                        return s;
                    }
                }
            }
            if (System.currentTimeMillis() > end) fail("no script containing " + fragment + " within " + timeoutMs + " ms");
            Thread.sleep(10);
        }
    }

    /** A GET as the WebView would send it (range: a Range header or null), answered by the app's WebViewClient. */
    protected WebResourceResponse get(String url, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
    }

    protected static String header(WebResourceResponse r, String name) {
        if (r.getResponseHeaders() == null) return null;
        for (Map.Entry<String, String> e : r.getResponseHeaders().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    protected static byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    /** A camera frame's luminance (size x size, one byte a pixel) that shows a QR code holding text. */
    protected static byte[] qrFrame(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] luma = new byte[size * size];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) luma[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        return luma;
    }

    /** Records every evaluateJavascript call of any WebView. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Under Robolectric on SDK 35 getTetheredIfaces blocks forever; nothing is tethered here. */
    @Implements(value = TetheringManager.class, isInAndroidSdk = false)
    public static class NoTethering {
        @Implementation
        protected String[] getTetheredIfaces() {
            return new String[0];
        }
    }
}
