package com.velnenor.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.UpdateHubServer;

/** The update hub check, gate, optional update and announcement, through "diplus" against the hub stand-in. */
public class UpdateHubTest extends BridgeTestBase {
    /**
     * The hub offers version 74 against the app's 73, not forced, with announcement m-1. Tests
     * derive other replies with String.replace. "74" occurs only in latestVersionCode, so
     * replacing it changes nothing else.
     */
    private static final String OPTIONAL = "{\"latestVersionCode\":74,\"latestVersionName\":\"1.2.0\",\"message\":\"faster\","
            + "\"downloadUrl\":\"/dl/sentry.apk\",\"force\":false,\"announcement\":\"maintenance\",\"announcementId\":\"m-1\"}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateHubServer hub;

    @Override
    protected void beforeActivity(SharedPreferences.Editor e) {
        try {
            Files.copy(new File("stubs/hub/hub_private_key.pem").toPath(), new File(tmp.getRoot(), "hub_private_key.pem").toPath());
            hubData(OPTIONAL);
            hub = new UpdateHubServer(tmp.getRoot());
            hub.start();
        } catch (Exception x) {
            throw new AssertionError(x);
        }
        e.putString("hub_url", hub.checkUrl());
        // A device has been up for longer than the 2.5 s between checks; the test clock starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    }

    @After
    public void stopHub() {
        if (hub != null) hub.stop();
    }

    private void hubData(String json) throws Exception {
        Files.writeString(new File(tmp.getRoot(), "hub.json").toPath(), json);
    }

    /** Lets the clock pass the 2.5 s spacing, then idles until the running check has handed over its result. */
    private void awaitCheck() throws InterruptedException {
        // Moving the main looper's clock 3 s puts this check past the 2.5 s spacing after the last
        // one. The loop then polls at most 500 times, each with 10 ms of real sleep and 10 ms of
        // looper time, so about 5 s in all. Meanwhile the worker finishes and posts its result to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 500 && activity.updateCheckRunning; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertFalse("check still running", activity.updateCheckRunning);
    }

    private JSONObject status() throws Exception {
        return new JSONObject(diplus.getHubUpdateStatus());
    }

    private void recheck() throws Exception {
        // The check must be accepted before waiting, so a refused check fails here rather than in
        // a later assertion.
        assertTrue(new JSONObject(diplus.checkForAppUpdate()).getBoolean("success"));
        awaitCheck();
    }

    private void click(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startupCheckRecordsGateStatus() throws Exception {
        awaitCheck();
        JSONObject s = status();
        assertEquals("ok", s.getString("gateStatus"));
        assertEquals(73, s.getInt("appVersionCode"));
        assertEquals(74, s.getInt("latestVersionCode"));
        assertTrue(activity.hubGatePassed);

        // A freshly generated RSA key cannot match the key the app verifies with, so the next
        // reply fails its signature check.
        hub.signWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        assertTrue(new JSONObject(diplus.checkForAppUpdate()).getBoolean("success"));
        // This second call comes before awaitCheck, while the first check is still running.
        JSONObject refused = new JSONObject(diplus.checkForAppUpdate());
        assertFalse("a second check while one runs is refused", refused.getBoolean("success"));
        awaitCheck();
        s = status();
        assertEquals("bad_signature", s.getString("gateStatus"));
        assertFalse("an unverified reply offers nothing", s.getBoolean("hasUpdate"));

        // With an empty hub_url the check fails before any request is made. The hub count stays 2:
        // the start-up check and the re-signed one.
        activity.prefs.prefs.edit().putString("hub_url", "").commit();
        recheck();
        assertEquals("ping_failed", status().getString("gateStatus"));
        assertEquals("ping_failed never reached the hub", 2, hub.checks());
    }

    @Test
    public void verifiedHubStatusSkipsForeignSignature() throws Exception {
        // Read without awaitCheck, so this call answers on its own. The relative downloadUrl comes
        // back resolved against the hub's base URL.
        JSONObject live = new JSONObject(diplus.getVerifiedHubStatus());
        assertTrue(live.getBoolean("needUpdate"));
        assertEquals(hub.baseUrl() + "/dl/sentry.apk", live.getString("downloadUrl"));
        hub.signWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        JSONObject skipped = new JSONObject(diplus.getVerifiedHubStatus());
        assertTrue(skipped.getBoolean("skipped"));
        assertFalse(skipped.getBoolean("ok"));
    }

    @Test
    public void optionalUpdateShownOnceLaterRememberedPromptShowsAgain() throws Exception {
        awaitCheck();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The negative button is the "later" choice, and it records version 74 as dismissed.
        click(shown, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shown.isShowing());
        assertEquals(74, status().getInt("dismissedCode"));

        recheck();
        // The recheck offers the same version 74 again, so no second dialog is shown.
        assertEquals("later is remembered", 1, ShadowDialog.getShownDialogs().size());

        // An explicit prompt shows a new dialog even though 74 was dismissed.
        assertTrue(new JSONObject(diplus.promptAppUpdateDownload()).getBoolean("success"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(shown, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void noUpdateAtOrBelowAppVersion() throws Exception {
        awaitCheck();
        ShadowDialog.getLatestDialog().dismiss();
        // With 73 the latest version equals the app's own, so nothing is offered and the prompt
        // only answers that the app is already up to date.
        hubData(OPTIONAL.replace("74", "73"));
        recheck();
        assertFalse(status().getBoolean("hasUpdate"));
        assertEquals("当前已是最新版本", new JSONObject(diplus.promptAppUpdateDownload()).getString("message"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateBlocks() throws Exception {
        awaitCheck();
        // Version 80 with force true gives a dialog that cannot be cancelled.
        hubData(OPTIONAL.replace("74", "80").replace("\"force\":false", "\"force\":true"));
        recheck();
        Dialog blocking = ShadowDialog.getLatestDialog();
        assertTrue(activity.updateChecked);
        assertFalse(shadowOf(blocking).isCancelable());
        // The download starts an activity whose data is the resolved APK URL, and the blocking
        // dialog stays up.
        click(blocking, DialogInterface.BUTTON_POSITIVE);
        assertTrue("download leaves the block up", blocking.isShowing());
        assertEquals(hub.baseUrl() + "/dl/sentry.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        // While the block is up, further checks are refused and the same dialog remains the latest
        // one.
        JSONObject refused = new JSONObject(diplus.checkForAppUpdate());
        assertFalse(refused.getBoolean("success"));
        assertEquals("当前版本已被强制升级拦截", refused.getString("message"));
        assertSame(blocking, ShadowDialog.getLatestDialog());
    }

    @Test
    public void announcementDismissedUntilIdChanges() throws Exception {
        awaitCheck();
        JSONObject s = status();
        assertEquals("maintenance", s.getString("announcement"));
        assertTrue(s.getBoolean("showAnnouncement"));
        // Dismissal holds only for announcement m-1, and changing the id to m-2 brings the
        // announcement back.
        diplus.dismissHubAnnouncement();
        assertFalse(status().getBoolean("showAnnouncement"));
        hubData(OPTIONAL.replace("m-1", "m-2"));
        recheck();
        s = status();
        assertEquals("m-2", s.getString("announcementId"));
        assertTrue(s.getBoolean("showAnnouncement"));
    }
}
