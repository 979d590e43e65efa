/*
 * Exercises two bridge routes called through BridgeCall on a Robolectric activity: the privacy
 * agreement version check, which queries a local PrivacyServer, and the route that opens the app's
 * system settings page. One server runs for the whole class, and its URL is published through a
 * system property before any test calls the route. Each test gets a new activity and an emptied
 * DBStorage. The version check finishes asynchronously, so the tests poll DBStorage, the server's
 * last query or the latest dialog while running the main looper. The tests set the stored keys
 * is_first_enter, privacyVersion and is_agree_rule to steer whether an update dialog appears.
 */
package com.wb.college.privacyimpl;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.dortefen.jiuyetong.BridgeCall;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.core.PrivacyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: college://privacy/checkUpdate against the stand-in API server, and
 * college://author/openSystem.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyCheckUpdateTest {
    /**
     * Static so that one server serves every test; it is started before the first test and stopped
     * after the last.
     */
    private static PrivacyServer server;
    private AppCompatActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PrivacyServer().startServer();
        // The property must be set before any checkUpdate call, so that the request goes to this
        // server's URL.
        System.setProperty(PrivacyServer.PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A fresh activity per test keeps dialogs and started intents from one test out of the
        // next. Clearing DBStorage resets every stored key, so reads fall back to their defaults
        // (is_first_enter reads as true).
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBStorage.getInstance().removeAll();
    }

    @Test
    public void firstStartStoresTheVersionThenANewerOneAsksAgain() throws Exception {
        server.setAgreementVersion(2);
        // The bridge call answers at once with the success message; the version check itself
        // finishes later, which is why the next line polls.
        BridgeCall first = BridgeCall.call(activity, "college://privacy/checkUpdate", "{}");
        assertEquals("跳转成功", first.success.get("message"));
        // is_first_enter turning false marks the end of the first-start handling, after which
        // privacyVersion should hold the server's version 2.
        waitFor(() -> !DBStorage.getInstance().getBoolean("is_first_enter", true));
        assertEquals(2, (int) DBStorage.getInstance().getInteger("privacyVersion", 0));
        // PrivacyAlertResponsibility names no code for the package com.dortefen.crm: its fallback
        assertTrue(server.getLastQuery().endsWith("agreementCode=yqkt-upgrade_agreement-android&clientVersion=0"));
        // On the first start the version is only recorded, and no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // agreed before, and the server has version 3 now: the update dialog shows on the next
        // page that checks (the view model of this one still holds version 2)
        DBStorage.getInstance().put("is_agree_rule", true);
        server.setAgreementVersion(3);
        // A new activity gets a new view model, which reads the stored version 2 rather than a
        // cached one.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BridgeCall.call(activity, "college://privacy/checkUpdate", "{}");
        // The dialog is shown asynchronously after the server answers, so the test polls until
        // Robolectric has one on record.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The client now reports the stored version 2, in place of the 0 sent on the first start.
        assertTrue(server.getLastQuery().endsWith("clientVersion=2"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        // The message text must carry the server's new version 3.
        assertTrue(message.getText().toString().contains("第3版"));

        // Pressing the positive button is what stores version 3; before the press, privacyVersion
        // still holds 2.
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertEquals(3, (int) DBStorage.getInstance().getInteger("privacyVersion", 0));
    }

    @Test
    public void notAgreedOrNotNewerShowsNothing() throws Exception {
        // Marks the first start as done, stores version 5 and marks it as agreed, so the only
        // difference from the dialog case is that the server's version 5 is not newer.
        DBStorage.getInstance().put("is_first_enter", false);
        DBStorage.getInstance().put("privacyVersion", 5);
        DBStorage.getInstance().put("is_agree_rule", true);
        server.setAgreementVersion(5);
        BridgeCall.call(activity, "college://privacy/checkUpdate", "{}");
        // Waiting for the query with clientVersion=5 proves that the request was made; a missing
        // dialog before that would prove nothing.
        waitFor(() -> server.getLastQuery() != null && server.getLastQuery().endsWith("clientVersion=5"));
        // Gives a late dialog 300 ms to appear before the test asserts that none was shown.
        idleFor(300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void openSystemOpensTheAppSettings() {
        // The route runs synchronously: the settings intent has already been started when the call
        // returns.
        BridgeCall call = BridgeCall.call(activity, "college://author/openSystem", null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is a package URI, so the settings screen opens on this app's details page.
        assertEquals("package:com.dortefen.crm", started.getDataString());
        assertEquals(0, call.success.get("code"));
    }

    /**
     * Checks the condition first, so it returns at once if the condition already holds. Otherwise
     * it sleeps 20 ms and then idles the main looper, so that posted callbacks such as showing the
     * dialog run. It fails with "timed out" after about 10 s.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Unlike waitFor, there is no condition: it keeps the main looper running for the given time,
     * in 20 ms steps.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
