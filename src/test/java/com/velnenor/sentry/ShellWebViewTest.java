/*
 * Checks MainActivity's WebView wiring in four areas. The WebViewClient serves the page and the
 * diplus.proxy video, thumbnail and live routes. A back press first asks the page's
 * __onBackPressed, then falls back to WebView history or finishes the activity. The page's alert
 * and confirm calls become dialogs that answer its JsResult.
 */
package com.velnenor.sentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The WebView side: the page asset, the diplus.proxy routes, back press and the page's dialogs. */
public class ShellWebViewTest extends BridgeTestBase {
    /**
     * Key that is already URL-encoded, used as-is in query strings.
     */
    static final String KEY = "0%2F20240501%2F20240501_083000";

    @Override
    protected String headUnitAuth() {
        return "k";
    }

    @Test
    public void clientServesThePageAndProxiesStreamInfoAndLive() throws Exception {
        WebResourceResponse page = get(MainActivity.ENTRY_URL, null);
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(read(page.getData()), "UTF-8").contains("diplus.pingAsync"));

        byte[] mp4 = Files.readAllBytes(new File("stubs/headunit/videos/0/20240501/20240501_083000.mp4").toPath());
        // A range of bytes 4-11 gives 206, a Content-Range over the full file length, and the 8
        // bytes at indexes 4 to 11; copyOfRange's end of 12 is exclusive.
        WebResourceResponse part = get("https://diplus.proxy/api/videoStream?key=" + KEY, "bytes=4-11");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 4-11/" + mp4.length, header(part, "Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(mp4, 4, 12), read(part.getData()));

        WebResourceResponse info = get("https://diplus.proxy/api/videoInfo?key=" + KEY, null);
        assertEquals(200, info.getStatusCode());
        byte[] jpg = Files.readAllBytes(new File("stubs/headunit/videos/0/20240501/20240501_083000.jpg").toPath());
        // videoInfo through the proxy returns the JPEG file's bytes.
        assertArrayEquals(jpg, read(info.getData()));

        WebResourceResponse live = get("https://diplus.proxy/live/camera.flv?ch=1", null);
        assertEquals(200, live.getStatusCode());
        assertEquals("FLV", new String(read(live.getData()), 0, 3, StandardCharsets.US_ASCII));
        // When forwarding to the head unit, the proxy keeps the query and appends auth=k.
        assertTrue(headUnit.requests().toString(), headUnit.requests().toString().contains("/live/camera.flv?ch=1&auth=k"));
    }

    @Test
    public void backAsksThePageFirstThenUsesHistory() {
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__onBackPressed"));
        ValueCallback<String> answer = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        // An answer of true means the page handled back, so goBack is not called; false with
        // history available calls goBack once without finishing.
        answer.onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        answer.onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history, a null answer finishes the activity.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Records a confirm() the page gets (cancel() is recorded by Robolectric's shadow). */
    static final class Result extends JsResult {
        /**
         * Records what the result receiver reports; it stays empty unless confirm() is passed on.
         */
        final StringBuilder answer;

        Result() {
            this(new StringBuilder());
        }

        private Result(StringBuilder answer) {
            // The lambda ignores its argument and appends confirm, so the buffer shows whether
            // confirm() reached the receiver.
            super(r -> answer.append("confirm"));
            this.answer = answer;
        }
    }

    /**
     * Hands an alert or confirm to the WebChromeClient, which must claim it by returning true,
     * then idles the looper and returns the dialog it shows.
     */
    AlertDialog dialogFor(boolean confirm, Result result) {
        android.webkit.WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        if (confirm) assertTrue(chrome.onJsConfirm(activity.webView, MainActivity.ENTRY_URL, "sure?", result));
        else assertTrue(chrome.onJsAlert(activity.webView, MainActivity.ENTRY_URL, "hello", result));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    @Test
    public void alertAndConfirmAreDialogsThatAnswerThePage() {
        Result alert = new Result();
        // The alert's positive button confirms the result, and the result is not cancelled.
        dialogFor(false, alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirm", alert.answer.toString());
        assertFalse(shadowOf(alert).wasCancelled());

        // Robolectric's JsResult shadow records cancel() instead of passing it on
        Result no = new Result();
        // The negative button cancels a confirm without confirming it.
        dialogFor(true, no).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(no).wasCancelled());
        assertEquals("", no.answer.toString());

        Result dismissed = new Result();
        // Dismissing the dialog also cancels the result.
        dialogFor(true, dismissed).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }
}
