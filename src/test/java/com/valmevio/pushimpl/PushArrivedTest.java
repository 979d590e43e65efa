/*
 * Tests what happens when a push message arrives. Before each test the stored push is reset,
 * privacy is agreed through the launcher, and a Page is opened with a PushEvents recorder
 * attached. A message is then fed in through deliverMobMessage. The test reads the notifications
 * held by the shadow NotificationManager and the arrival events the recorder caught. The page is
 * torn down after each test.
 */
package com.valmevio.pushimpl;

import android.app.Notification;

import com.valmevio.pushapi.events.PushMessageArrivedEvent;
import com.valmevio.pushimpl.PushTestSupport.Page;
import com.valmevio.pushimpl.PushTestSupport.PushEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.valmevio.pushimpl.PushTestSupport.customContent;
import static com.valmevio.pushimpl.PushTestSupport.deliverMobMessage;
import static com.valmevio.pushimpl.PushTestSupport.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: a message that arrives goes through PushProxyListener and PushEventProcessor, shows a
 * notification and posts its event. Then the rules for what is shown and what is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class PushArrivedTest {

    /**
     * The custom content is marked pass-through with content type 0, so this message should be
     * both shown and posted.
     */
    private static final String JOB = customContent("wb_college", "browser", "{\"url\":\"https://jobs.example/1\"}", true, 0);

    private ActivityController<Page> page;
    /**
     * The recorder belongs to the page and catches only events posted while that page is alive.
     */
    private PushEvents events;

    @Before
    public void agreeAndOpenAPage() {
        PushTestSupport.freshProcess();
        PushTestSupport.agreePrivacy();
        page = Robolectric.buildActivity(Page.class).setup();
        events = PushEvents.on(page.get());
    }

    @After
    public void closePage() {
        page.pause().stop().destroy();
    }

    @Test
    public void arrivedMessageShowsANotificationAndPostsItsEvent() {
        deliverMobMessage("新的职位", "有一个职位在等你", JOB);

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("新的职位", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有一个职位在等你", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The custom content names no channel, so the notification uses the default "wpush"
        // channel.
        assertEquals("wpush", shown.get(0).getChannelId());

        // More than one event may be recorded, so every one is checked for the same target, action
        // and data.
        assertFalse(events.arrived.isEmpty());
        for (PushMessageArrivedEvent event : events.arrived) {
            assertEquals("wb_college", event.getTarget());
            assertEquals("browser", event.getAction());
            // The data object comes back as its JSON text, unchanged.
            assertEquals("{\"url\":\"https://jobs.example/1\"}", event.getData());
        }
    }

    @Test
    public void inTheBackgroundOnlyTheNotificationShows() {
        // The page is stopped but not destroyed. The notification still shows, but no arrival
        // event is recorded.
        page.pause().stop();
        deliverMobMessage("新的职位", "有一个职位在等你", JOB);
        assertEquals(1, notifications().size());
        assertTrue(events.arrived.isEmpty());
        // The page is resumed so the teardown's pause, stop and destroy run on a resumed page.
        page.start().resume();
    }

    @Test
    public void onlyPassThroughContentIsPostedAndOnlyTitledMessagesAreShown() {
        // a notice: shown, not posted
        deliverMobMessage("面试提醒", "明天 10:00", customContent("wb_college", "browser", "{}", false, 0));
        assertEquals(1, notifications().size());
        assertTrue(events.arrived.isEmpty());

        // a silent pass-through message: posted, not shown
        deliverMobMessage(null, null, customContent("rn", "refreshList", "{\"page\":2}", true, 0));
        assertEquals(1, notifications().size());
        assertFalse(events.arrived.isEmpty());
        assertEquals("refreshList", events.arrived.get(0).getAction());
    }

    @Test
    public void aMessageWithoutValidCustomContentIsDropped() {
        // There are three invalid forms: text that is not JSON, JSON without messageContent, and
        // no custom_content at all. None of them produces a notification or an event.
        deliverMobMessage("坏消息", "内容", "not json");
        deliverMobMessage("坏消息", "内容", "{\"messageId\":\"m-2\"}");
        deliverMobMessage("坏消息", "内容", null);
        assertTrue(notifications().isEmpty());
        assertTrue(events.arrived.isEmpty());
    }

    @Test
    public void aMessageThatNamesAChannelIsShownOnIt() {
        // The channelId given in the custom content replaces the default channel.
        deliverMobMessage("新消息", "你有一条新消息",
                "{\"messageId\":\"m-3\",\"channelId\":\"im-notification\",\"messageContent\":{\"target\":\"im\",\"action\":\"chatList\",\"data\":{}}}");
        assertEquals("im-notification", notifications().get(0).getChannelId());
    }
}
