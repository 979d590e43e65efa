package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.AudioInviteFragment;
import com.dortefen.android.wrtckit.view.VideoInviteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.rtc.Remote;

/**
 * Job 2: the callee side. An incoming call opens the invite screen; refusing tells the caller and
 * leaves a refused card; a second call during a call is answered busy; a call nobody answers is
 * cancelled by the caller's 60 s limit, and the callee then sees it as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private CallTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new CallTestSupport();
        t.foreground(true);
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    @Test
    public void incomingVideoCallShowsInviteAndRefuseTellsTheCaller() throws Exception {
        Remote caller = t.server.callFrom("video");
        Thread dispatcher = t.receive(CallTestSupport.incomingCommand(caller.roomId(), "video"));
        t.waitUntil("incoming call joined", () -> t.status() == 7);
        WRTCRoomActivity activity = t.openRoom();
        assertTrue(CallTestSupport.shown(activity) instanceof VideoInviteFragment);
        assertEquals("Peer Two", ((TextView) activity.findViewById(R.id.tv_video_invite_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_accept).getVisibility());
        dispatcher.join(5000);
        assertFalse("the dispatcher is released once the room is joined", dispatcher.isAlive());

        activity.findViewById(R.id.btn_refuse).performClick();
        t.waitUntil("caller told", () -> caller.hasReceived("bye:202"));
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertTrue(activity.isFinishing());
        WRTCCallInfo card = t.cards.get(0);
        assertFalse(card.isInitiator());
        assertEquals(2, card.getCallType());
        assertEquals(1, card.getStatusCode());
        assertEquals("peer-2", card.getSenderId());
        assertEquals(77, card.getCmdId());
        assertEquals(202, t.results.get(0).getStatusOrErrorCode());
    }

    @Test
    public void secondCallDuringACallIsAnsweredBusy() {
        Remote first = t.server.callFrom("audio");
        t.receive(CallTestSupport.incomingCommand(first.roomId(), "audio"));
        t.waitUntil("first call joined", () -> t.status() == 7);
        WRTCRoomActivity activity = t.openRoom();
        assertTrue(CallTestSupport.shown(activity) instanceof AudioInviteFragment);
        activity.findViewById(R.id.btn_accept).performClick();
        t.waitUntil("first call connected", () -> t.status() == 9
                && CallTestSupport.shown(activity) instanceof AudioConnectedFragment);
        t.waitUntil("caller told of the accept", () -> first.hasReceived("fulled:104"));

        Remote second = t.server.callFrom("video");
        t.receive(CallTestSupport.incomingCommand(second.roomId(), "video"));
        t.waitUntil("second caller told busy", () -> second.hasReceived("bye:208"));
        t.waitUntil("busy card", () -> t.cards.size() == 1);
        WRTCCallInfo busyCard = t.cards.get(0);
        assertEquals(5, busyCard.getStatusCode());
        assertEquals(2, busyCard.getCallType());
        assertEquals(208, t.results.get(0).getStatusOrErrorCode());
        assertEquals(second.roomId(), t.results.get(0).getRoomId());
        // the running call goes on
        assertEquals(9, t.status());
        assertEquals(first.roomId(), WRTCManager.getInstance().getCurrentState().callCommand.roomId);
        assertFalse(first.received().toString(), first.received().stream().anyMatch(m -> m.startsWith("bye")));
    }

    @Test
    public void unansweredCallIsCancelledAfterSixtySeconds() {
        t.startCall("video");
        WRTCRoomActivity activity = t.openRoom();
        t.waitUntil("callee invited", () -> t.callee != null && t.callee.hasReceived("offer"));

        t.advance(Duration.ofSeconds(21));
        TextView status = activity.findViewById(R.id.invite_status);
        assertEquals(activity.getString(R.string.video_inviting_no_response), status.getText().toString());
        t.advance(Duration.ofSeconds(10));
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("still inviting", 8, t.status());

        t.advance(Duration.ofSeconds(30));
        t.waitUntil("callee told", () -> t.callee.hasReceived("bye:201"));
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertEquals(0, t.cards.get(0).getStatusCode());
        assertEquals(201, t.results.get(0).getStatusOrErrorCode());
    }

    @Test
    public void callerGivingUpEndsTheInviteAsAMissedCall() {
        Remote caller = t.server.callFrom("audio");
        t.receive(CallTestSupport.incomingCommand(caller.roomId(), "audio"));
        t.waitUntil("incoming call joined", () -> t.status() == 7);
        WRTCRoomActivity activity = t.openRoom();

        caller.cancel();
        t.waitUntil("call ended", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertTrue(activity.isFinishing());
        assertEquals("对方已取消", ShadowToast.getTextOfLatestToast());
        WRTCCallInfo card = t.cards.get(0);
        assertEquals(0, card.getStatusCode());
        assertFalse(card.isInitiator());
    }
}
