/*
 * Robolectric tests of the launcher's start-up. The first start of LauncherActivity shows a
 * privacy dialog. Agreeing starts the web main page; denying asks again before the activity
 * finishes. A stored agreement makes the next start skip the dialog. Lifecycle-fragment subclasses
 * subscribe through @Subscribe and count PrivacyRuleEvent, MainPageEvent and asynchronously posted
 * events in static fields, which is how the tests see what the parts heard.
 */
package com.dortefen.jiuyetong;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.MainPageEvent;
import com.dortefen.androidcomponent.event.PrivacyRuleEvent;
import com.dortefen.androidcomponent.subscribeevent.LifecycleScribeService;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.valmevio.weblib.service.ToolProcessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start shows the privacy dialog; agree and deny; once agreed, a start skips it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The tests share a JVM, and with it the stored agreement: each starts as a new install. */
    @Before
    public void notAgreed() {
        DBStorage.getInstance().removeAll();
    }

    @Test
    public void denyLeavesTheApp() {
        // setup() runs create, start and resume, so the privacy dialog is already showing when it
        // returns.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // getLatestDialog gives the most recently shown dialog; the cast holds only while the
        // prompt is a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("使用协议和隐私政策", text(dialog, com.afollestad.materialdialogs.R.id.md_text_title));
        assertTrue(text(dialog, com.afollestad.materialdialogs.R.id.md_text_message).contains("《隐私政策》"));

        // deny asks once more (back does not close it); "退出应用" leaves
        DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE).performClick();
        // Runs whatever the click posted to the main looper before the follow-up dialog is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("您需要同意隐私政策才可继续使用应用", text(confirm, com.afollestad.materialdialogs.R.id.md_text_title));
        confirm.onBackPressed();
        assertTrue(confirm.isShowing());
        DialogActionExtKt.getActionButton(confirm, WhichButton.NEGATIVE).performClick();
        // Checked with isFinishing because finish() only marks the activity; the controller is not
        // driven on to destroy.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void agreeTellsThePartsAndOpensTheMainPage() throws Exception {
        // the app's start ran the parts' lifecycle delegates: the web part's starts its tool service
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(service -> ToolProcessService.class.getName().equals(service.getComponent().getClassName())));
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Attached after setup but before the agree click, so the recorder is subscribed when
        // PrivacyRuleEvent is posted.
        new PrivacyRecorder().injectIfNeededIn(controller.get());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // events and mainPages are static and add up across this method: events is 1 after the
        // agree and still 1 after the second start, because the agreement is heard once per
        // process; mainPages goes 0, 1, 2, once for each main page that is set up.
        assertEquals(1, PrivacyRecorder.events.size());
        assertFalse(controller.get().isFinishing());

        // the main page opens; once it shows, the parts hear MainPageEvent
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.valmevio.weblib.ui.WebActivity", page.getComponent().getClassName());
        assertEquals(0, PrivacyRecorder.mainPages);
        // The started intent is only recorded, not run, so the page is built from its class name
        // and intent; its setup is what makes the parts hear MainPageEvent.
        Robolectric.buildActivity(Class.forName(page.getComponent().getClassName()).asSubclass(Activity.class), page).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrivacyRecorder.mainPages);

        // the agreement is stored: a second start opens the main page without the dialog, and the
        // parts hear the agreement once a process, MainPageEvent once a main page
        ActivityController<LauncherActivity> second = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Still 1, the first start's dialog, so the second start showed no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        page = shadowOf(second.get()).getNextStartedActivity();
        assertEquals("com.valmevio.weblib.ui.WebActivity", page.getComponent().getClassName());
        Robolectric.buildActivity(Class.forName(page.getComponent().getClassName()).asSubclass(Activity.class), page).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrivacyRecorder.events.size());
        assertEquals(2, PrivacyRecorder.mainPages);
    }

    @Test
    public void anAsyncSubscriberGetsEveryEventOnce() throws Exception {
        // Any set-up activity can host the recorder; the launcher is not needed to receive bus
        // events.
        new AsyncRecorder().injectIfNeededIn(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        for (int i = 0; i < 10; i++) {
            SystemServer.postEvent(new Numbered(i));
        }
        // Polls for up to 5 seconds until 10 deliveries are seen; the async subscriber runs off
        // this thread, so the main looper is not drained.
        for (long end = System.currentTimeMillis() + 5000; AsyncRecorder.seen.size() < 10 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The extra 100 ms lets any duplicate delivery land, so a count above 10 shows up in the
        // comparison below.
        Thread.sleep(100);
        List<Integer> seen = new ArrayList<>(AsyncRecorder.seen);
        // Sorted because async delivery keeps no order. The string comparison then checks that
        // each of 0 to 9 arrived and that none arrived twice.
        Collections.sort(seen);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", seen.toString());
    }

    public static class Numbered {
        final int n;

        Numbered(int n) {
            this.n = n;
        }
    }

    /** A part's lifecycle fragment whose subscriber runs off the posting thread. */
    public static class AsyncRecorder extends LifecycleScribeService {
        /**
         * A synchronized list because onNumbered adds from other threads while the test thread
         * reads size() and copies the list.
         */
        static final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());

        @Subscribe(async = true)
        public void onNumbered(Numbered event) {
            seen.add(event.n);
        }

        @Override
        public void componentCreate() {
        }

        @Override
        public void componentExit() {
        }
    }

    private static String text(MaterialDialog dialog, int id) {
        // Reads a view inside the dialog's layout by id; an id that is not in that layout gives
        // null and this throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A part's lifecycle fragment that records the privacy event. */
    public static class PrivacyRecorder extends LifecycleScribeService {
        /**
         * A plain list is enough here: these subscribers carry no async flag and are delivered
         * synchronously.
         */
        static final List<PrivacyRuleEvent> events = new ArrayList<>();

        @Subscribe
        public void onPrivacy(PrivacyRuleEvent event) {
            events.add(event);
        }

        /**
         * Counts MainPageEvent deliveries for the whole JVM run; it is never reset.
         */
        static int mainPages;

        @Subscribe
        public void onMainPage(MainPageEvent event) {
            mainPages++;
        }

        @Override
        public void componentCreate() {
        }

        @Override
        public void componentExit() {
        }
    }
}
