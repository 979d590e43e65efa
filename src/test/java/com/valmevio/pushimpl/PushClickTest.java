/*
 * Tests what a click on a shown push notification does. The notification's content intent builds
 * WPushGActivity, which finishes at once. The started-activity queue then shows whether the
 * message's URL was opened with ACTION_VIEW and whether the launcher was started. With no Page
 * alive, the click is kept as PushManager's stored message and the launcher starts. Posting
 * MainPageEvent once a Page is up opens it a single time and clears the store. Each test first
 * resets the store and agrees to privacy; tests that build a Page destroy it at the end.
 */
package com.valmevio.pushimpl;

import android.content.Intent;
import android.net.Uri;

import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.jiuyetong.LauncherActivity;
import com.dortefen.wbpush.activity.WPushGActivity;
import com.valmevio.pushapi.events.MainPageEvent;
import com.valmevio.pushapi.events.PushNotificationClickedEvent;
import com.valmevio.pushimpl.PushTestSupport.Page;
import com.valmevio.pushimpl.PushTestSupport.PushEvents;
import com.valmevio.pushimpl.kit.utils.PushManager;
import com.valmevio.pushimpl.lib.model.PushSendBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.valmevio.pushimpl.PushTestSupport.click;
import static com.valmevio.pushimpl.PushTestSupport.customContent;
import static com.valmevio.pushimpl.PushTestSupport.deliverMobMessage;
import static com.valmevio.pushimpl.PushTestSupport.idle;
import static com.valmevio.pushimpl.PushTestSupport.notifications;
import static com.valmevio.pushimpl.PushTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: a notification click routes to its page through PushRouterDistribution; a click before
 * the main page is stored and replayed on MainPageEvent, once. Then the click rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClickTest {

    private static final String URL = "https://jobs.example/2";
    /**
     * Pass-through is false, so the message shows as a notification without posting an arrival
     * event.
     */
    private static final String JOB = customContent("wb_college", "browser", "{\"url\":\"" + URL + "\"}", false, 0);

    @Before
    public void agree() {
        PushTestSupport.freshProcess();
        PushTestSupport.agreePrivacy();
    }

    @Test
    public void clickOpensThePageOfTheMessage() {
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
        deliverMobMessage("职位推荐", "点开看看", JOB);

        // click() creates WPushGActivity from the notification's saved content intent and drains
        // the looper, so the routing has run before the checks.
        WPushGActivity clicked = click(notifications().get(0));
        assertTrue(clicked.isFinishing());
        List<Intent> started = started();
        assertTrue(opens(URL, started) > 0);
        // jump is on: the app's task comes to the front as well
        assertTrue(launches(started));
        page.pause().stop().destroy();
    }

    @Test
    public void clickBeforeTheMainPageIsReplayedOnceOnMainPageEvent() {
        // No Page exists yet, so the click below happens before any main page is up.
        deliverMobMessage("职位推荐", "点开看看", JOB);
        WPushGActivity clicked = click(notifications().get(0));

        // stored, and the app is brought up from its launcher
        assertEquals("wb_college", PushManager.getInstance().getPushMessage().getTarget());
        List<Intent> started = started();
        // Nothing opens the URL while no page is up.
        assertEquals(0, opens(URL, started));
        assertTrue(launches(started));

        // The page must exist before MainPageEvent is posted, or the stored click has nowhere to
        // open.
        ActivityController<Page> main = Robolectric.buildActivity(Page.class).setup();
        SystemServer.postEvent(new MainPageEvent());
        idle();
        // started() drains the queue on each call, so this count covers only what the event
        // caused.
        assertEquals(1, opens(URL, started()));
        // Replaying the click clears the store, which is why the second event below starts
        // nothing.
        assertNull(PushManager.getInstance().getPushMessage());

        SystemServer.postEvent(new MainPageEvent());
        idle();
        assertTrue(started().isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void aBackgroundPageStillTakesTheClickAtOnce() {
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
        // The page is stopped but still alive, which is enough for the click to be routed at once
        // rather than stored.
        page.pause().stop();
        deliverMobMessage("职位推荐", "点开看看", JOB);
        click(notifications().get(0));
        assertTrue(opens(URL, started()) > 0);
        assertNull(PushManager.getInstance().getPushMessage());
        page.destroy();
    }

    @Test
    public void anImMessageIsTurnedIntoTheChatListBeforeItIsStored() {
        // messageContentType 1 with no target or action is rewritten as im and chatList. The data
        // object is kept as its JSON text.
        deliverMobMessage("新消息", "你有一条新消息",
                "{\"messageId\":\"m-4\",\"messageContentType\":1,\"messageContent\":{\"data\":{\"talkId\":\"t9\"}}}");
        click(notifications().get(0));
        PushSendBean stored = PushManager.getInstance().getPushMessage();
        assertEquals("im", stored.getTarget());
        assertEquals("chatList", stored.getAction());
        assertEquals("{\"talkId\":\"t9\"}", stored.getData());
    }

    @Test
    public void aClickWithoutARouteIsPostedForThePagesToHandle() {
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
        PushEvents events = PushEvents.on(page.get());
        // Target "promo" has no route, so the click is posted as an event instead of opening a
        // page.
        deliverMobMessage("活动", "限时活动", customContent("promo", "detail", "{\"id\":5}", false, 0));
        click(notifications().get(0));

        // Any activity that is started is a plain ACTION_MAIN launch, never a view of the message.
        for (Intent intent : started()) {
            assertEquals(Intent.ACTION_MAIN, intent.getAction());
        }
        assertFalse(events.clicked.isEmpty());
        PushNotificationClickedEvent event = events.clicked.get(0);
        assertEquals("promo", event.getTarget());
        assertEquals("detail", event.getAction());
        // the data text goes through GsonUtil.toJson once more, so it arrives as a JSON string
        assertEquals("\"{\\\"id\\\":5.0}\"", event.getData());
        page.pause().stop().destroy();
    }

    /** How many of the intents open url in the browser page. */
    private static int opens(String url, List<Intent> intents) {
        // An intent counts only when its action is ACTION_VIEW and its data Uri equals the parsed
        // url. An empty list gives 0.
        int count = 0;
        for (Intent intent : intents) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && Uri.parse(url).equals(intent.getData())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true if any intent explicitly names LauncherActivity. Intents without a component
     * are skipped, so they cannot throw here.
     */
    private static boolean launches(List<Intent> intents) {
        for (Intent intent : intents) {
            if (intent.getComponent() != null && LauncherActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
