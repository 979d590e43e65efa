/*
 * Checks how a call ends and what the chat is told. Each test reads the outcome from WRTCManager's
 * current state going null, the call cards recorded through insertLocalMessage (t.cards), the end
 * reports sent through updateCallState (t.results), and the latest toast. Failures are set up at
 * the stub room server or through the stub callee. Timeouts are driven with t.advance, which moves
 * the main looper's clock, while endings that come over the network are polled with t.waitUntil.
 * Each test runs on a fresh CallTestSupport, and tearDown finishes any call still running.
 */
package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.rtc.Remote;

/**
 * How calls end and what the chat is told: failed room requests and joins, the callee refusing
 * or busy, a lost keepalive, the peer turning video to audio, a second call while calling, no
 * network, and an incoming call while the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    private CallTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new CallTestSupport();
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    @Test
    public void roomRequestIsTriedFourTimesThenTheCallFails() {
        // The stub is set to fail room requests (10), more than the manager tries, so every try
        // fails; the count below then shows the retry limit of four requests before the call is
        // dropped.
        t.server.failRequestRoom(10);
        t.startCall("audio");
        t.openRoom();
        t.waitUntil("call failed", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertEquals(4, t.server.requestRoomCount());
        // A card with status 6 is still written, but no call command reaches the chat, since there
        // was never a room to invite the callee to.
        assertEquals(6, t.cards.get(0).getStatusCode());
        assertEquals("发起聊天失败，请重新尝试", ShadowToast.getTextOfLatestToast());
        assertTrue(t.commands.isEmpty());
    }

    @Test
    public void rejectedJoinEndsTheCallWithTheServersCode() {
        // The join is refused with code 40003; the end report passes that server code on
        // unchanged, while the card gets the generic failure status 6.
        t.server.rejectJoin(40003, "room is busy");
        t.startCall("video");
        t.openRoom();
        t.waitUntil("call failed", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertEquals(6, t.cards.get(0).getStatusCode());
        assertEquals(40003, t.results.get(0).getStatusOrErrorCode());
    }

    @Test
    public void calleeRefusingOrBusyEndsTheCallWithTheirReason() {
        t.startCall("audio");
        WRTCRoomActivity activity = t.openRoom();
        // The callee exists only once sendCallCommand has run, so the null check must come before
        // asking whether it got the offer.
        t.waitUntil("callee invited", () -> t.callee != null && t.callee.hasReceived("offer"));
        t.callee.refuse();
        t.waitUntil("refused", () -> WRTCManager.getInstance().getCurrentState() == null);
        // A refusal closes the call screen and records card status 1 with report code 202.
        assertTrue(activity.isFinishing());
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(1, t.cards.get(0).getStatusCode());
        assertEquals(202, t.results.get(0).getStatusOrErrorCode());

        // A second call in the same test: its card and report are the second entries of the lists,
        // so index 1 is read below.
        t.startCall("audio");
        t.openRoom();
        // Waiting for commands.size() == 2 ensures t.callee is the new callee, not the one from
        // the refused call.
        t.waitUntil("callee invited", () -> t.commands.size() == 2 && t.callee.hasReceived("offer"));
        t.callee.busy();
        t.waitUntil("busy", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertEquals("对方正在通话中，请稍后再拨", ShadowToast.getTextOfLatestToast());
        // Busy gives card status 5 and report code 208.
        assertEquals(5, t.cards.get(1).getStatusCode());
        assertEquals(208, t.results.get(1).getStatusOrErrorCode());
    }

    @Test
    public void keepaliveThatStopsEndsTheCallAfter22Seconds() {
        t.connectOutgoing("audio");
        // A single keepalive from the server sets statusCode to 1000; nothing follows it, so the
        // timeout runs from here.
        t.server.sendKeepalive(t.commands.get(0).getRoomId());
        t.waitUntil("keepalive seen", () -> WRTCManager.getInstance().getCurrentState().statusCode == 1000);
        // At 21 s the call is still connected (status 9); 2 s more, 23 s in all, crosses the limit
        // and the state is cleared. The card then shows status 3 and a duration of at least 22,
        // and the callee receives bye with 203.
        t.advance(Duration.ofSeconds(21));
        assertEquals(9, t.status());
        t.advance(Duration.ofSeconds(2));
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertEquals(t.app.getString(R.string.toast_chat_no_netwrok), ShadowToast.getTextOfLatestToast());
        t.waitUntil("callee told", () -> t.callee.hasReceived("bye:203"));
        WRTCCallInfo card = t.cards.get(0);
        assertEquals(3, card.getStatusCode());
        assertTrue(card.getDuration() >= 22);
    }

    @Test
    public void signallingChannelLostEndsTheCall() {
        WRTCRoomActivity activity = t.connectOutgoing("audio");
        t.advance(Duration.ofSeconds(5));
        // Stopping the server after 5 s of talk cuts the signalling channel; the call ends with
        // card status 3 and report code 2001.
        t.server.stop();
        t.waitUntil("call ended", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertTrue(activity.isFinishing());
        assertEquals(3, t.cards.get(0).getStatusCode());
        assertEquals(2001, t.results.get(0).getStatusOrErrorCode());
    }

    @Test
    public void peerTurningVideoToAudioShowsTheAudioScreen() {
        WRTCRoomActivity activity = t.connectOutgoing("video");
        // This time the peer sends the audio switch, and the screen and chatting type follow it as
        // they do for the local button.
        t.callee.sendJson("{\"type\":\"audio\"}");
        t.waitUntil("audio screen", () -> CallTestSupport.shown(activity) instanceof AudioConnectedFragment);
        assertEquals(1, WRTCManager.getInstance().getChattingType());
        assertEquals(t.app.getString(R.string.toast_chat_to_audio_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondCallWhileCallingIsRefusedAndTheSameCalleeMinimisesTheCall() {
        WRTCRoomActivity activity = t.connectOutgoing("video");
        // Clears the activity started for the first call, so the null check below sees only what
        // the second call starts.
        shadowOf(t.app).clearNextStartedActivities();

        // A different callee while a video call runs is refused with a toast, and no screen is
        // started.
        WRTCManager.getInstance().startCall("im-token", "device-1", t.app,
                WRTCCallCommand.getInitiatorCallCommand("audio", "me", 2, "someone-else", 2, null, "Else", ""));
        assertEquals("正在进行视频通话，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(t.app).getNextStartedActivity());

        // the same callee again: the running call moves to the floating window
        ShadowSettings.setCanDrawOverlays(true);
        // startCall targets peer-1 again, the callee of the running call. With overlay drawing
        // allowed, the running call moves to the floating window and its activity finishes, while
        // the state still points at peer-1.
        t.startCall("video");
        t.waitUntil("floating window", () -> WRTCManager.getInstance().isFloatingViewOn());
        assertTrue(activity.isFinishing());
        assertEquals("peer-1", WRTCManager.getInstance().getCurrentState().callCommand.toId);

        // a tap on the floating window brings the call screen back
        WRTCManager.getInstance().switchUI();
        Intent reopened = shadowOf(t.app).getNextStartedActivity();
        assertEquals(WRTCRoomActivity.class.getName(), reopened.getComponent().getClassName());
        // The call stays connected through the move to the floating window and back.
        assertEquals(9, t.status());
    }

    @Test
    public void noNetworkStartsNoCall() {
        ConnectivityManager cm = (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Overrides the connected Wi-Fi set by CallTestSupport; with no active network the call is
        // stopped before any state or screen exists.
        shadowOf(cm).setActiveNetworkInfo(null);
        t.startCall("audio");
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertNull(shadowOf(t.app).getNextStartedActivity());
        assertEquals(t.app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingCallInTheBackgroundRingsByNotificationUntilTheAppReturns() {
        // Marks the process as cached rather than foreground, so the incoming call must not open a
        // screen.
        t.foreground(false);
        Remote caller = t.server.callFrom("audio");
        // receive runs init and the command on a separate thread, as the IM dispatcher does, so
        // the join is polled until status 7.
        t.receive(CallTestSupport.incomingCommand(caller.roomId(), "audio"));
        t.waitUntil("incoming call joined", () -> t.status() == 7);
        assertNull(shadowOf(t.app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The caller's name in the text comes from sender_name in incomingCommand.
        assertEquals("Peer Two正在呼叫您", shadowOf(notification).getContentText().toString());
        assertNotNull(notification.fullScreenIntent);

        // the user comes back to the app: the notification goes, the call screen comes
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Intent intent = shadowOf(t.app).getNextStartedActivity();
        assertEquals(WRTCRoomActivity.class.getName(), intent.getComponent().getClassName());
    }
}
