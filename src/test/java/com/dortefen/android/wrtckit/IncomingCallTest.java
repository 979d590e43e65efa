package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.wb.college.imimpl.ChatScreens.ME;
import static com.wb.college.imimpl.ChatScreens.SOURCE;

import android.view.View;
import android.widget.TextView;

import com.android.gmacs.logic.CommandLogic;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.data.IMCallMsg;
import com.common.gmacs.parse.message.Message;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.AudioInviteFragment;
import com.dortefen.android.wrtckit.view.VideoInviteFragment;
import com.wb.college.imimpl.ChatScreens;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.rtc.Remote;

/**
 * Job 2: the callee side. An incoming call opens the invite screen; refusing tells the caller and
 * leaves a refused card; a second call during a call is answered busy; a call nobody answers is
 * cancelled by the caller's 60 s limit, and the callee then sees it as cancelled. The call kit is
 * joined as the app joins it: the app's IM login (IMLifeCycle) sets it up (WBWrtcInitImpl), calls
 * come as IM commands, and cards and end reports go to the IM.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private ChatScreens im;
    private CallTestSupport t;
    /** Call cards the call kit inserted into the chat. */
    private final List<Message> cards = new CopyOnWriteArrayList<>();
    private final MessageManager.InsertLocalMessageCb cardListener = (code, text, message) -> cards.add(message);

    @Before
    public void setUp() throws Exception {
        im = ChatScreens.start();
        t = new CallTestSupport(false);
        t.foreground(true);
        WChatClient.at(0).getMessageManager().addGlobalInsertMsgListener(cardListener);
    }

    @After
    public void tearDown() {
        WChatClient.at(0).getMessageManager().removeGlobalInsertMsgListener(cardListener);
        t.tearDown();
        im.stop();
    }

    /** Bob calls me: his caller waits in a new room, and the IM hands me his CALL command. */
    private Remote callFromBob(String callType) throws JSONException {
        Remote caller = t.server.callFrom(callType);
        JSONObject data = new JSONObject().put("sender_id", "bob").put("sender_source", SOURCE)
                .put("sender_name", "Bob").put("to_id", ME).put("to_source", SOURCE).put("room_id", caller.roomId())
                .put("call_type", callType).put("cmd_id", 77).put("create_time", 1700000000000L).put("extend", "");
        im.server.pushCommand(ME, SOURCE, new JSONObject().put("name", "CALL").put("data", data).toString());
        return caller;
    }

    /** The end reports the IM got, in order. */
    private List<JSONObject> callStates() {
        List<JSONObject> states = new ArrayList<>();
        for (JSONObject command : im.server.commands()) {
            if (command.has("call_state")) {
                states.add(command.optJSONObject("call_state"));
            }
        }
        return states;
    }

    /**
     * The first call card. The IM client lives for the process while each test starts the app
     * again, so earlier tests' command listeners stay and a command may be handled more than once.
     */
    private IMCallMsg awaitCard() {
        t.waitUntil("call card", () -> !cards.isEmpty());
        return (IMCallMsg) cards.get(0).getMsgContent();
    }

    @Test
    public void incomingVideoCallShowsInviteAndRefuseTellsTheCaller() throws Exception {
        Remote caller = callFromBob("video");
        t.waitUntil("incoming call joined", () -> t.status() == 7);
        WRTCRoomActivity activity = t.openRoom();
        assertTrue(CallTestSupport.shown(activity) instanceof VideoInviteFragment);
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.tv_video_invite_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_accept).getVisibility());

        activity.findViewById(R.id.btn_refuse).performClick();
        t.waitUntil("caller told", () -> caller.hasReceived("bye:202"));
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertTrue(activity.isFinishing());
        IMCallMsg card = awaitCard();
        assertEquals("bob", cards.get(0).mSenderInfo.mUserId);
        assertEquals(2, card.callType);
        assertEquals(1, card.finalState);
        t.waitUntil("end reported", () -> !callStates().isEmpty());
        assertEquals(202, callStates().get(0).optInt("status"));
    }

    @Test
    public void secondCallDuringACallIsAnsweredBusy() throws Exception {
        Remote first = callFromBob("audio");
        t.waitUntil("first call joined", () -> t.status() == 7);
        WRTCRoomActivity activity = t.openRoom();
        assertTrue(CallTestSupport.shown(activity) instanceof AudioInviteFragment);
        activity.findViewById(R.id.btn_accept).performClick();
        t.waitUntil("first call connected", () -> t.status() == 9
                && CallTestSupport.shown(activity) instanceof AudioConnectedFragment);
        t.waitUntil("caller told of the accept", () -> first.hasReceived("fulled:104"));

        Remote second = callFromBob("video");
        t.waitUntil("second caller told busy", () -> second.hasReceived("bye:208"));
        IMCallMsg busyCard = awaitCard();
        assertEquals(5, busyCard.finalState);
        assertEquals(2, busyCard.callType);
        t.waitUntil("busy reported", () -> !callStates().isEmpty());
        assertEquals(208, callStates().get(0).optInt("status"));
        assertEquals(second.roomId(), callStates().get(0).optString("room_id"));
        // the running call goes on
        assertEquals(9, t.status());
        assertEquals(first.roomId(), WRTCManager.getInstance().getCurrentState().callCommand.roomId);
        assertFalse(first.received().toString(), first.received().stream().anyMatch(m -> m.startsWith("bye")));
    }

    @Test
    public void unansweredCallIsCancelledAfterSixtySeconds() {
        CommandLogic.startCall(WChatClient.at(0).getIMToken(), WChatClient.at(0).getDeviceId(), t.app,
                WRTCCallCommand.getInitiatorCallCommand("video", ME, SOURCE, "bob", SOURCE, "", "Bob", ""));
        WRTCRoomActivity activity = t.openRoom();
        t.waitUntil("call command sent", () -> im.server.commands().size() == 1);
        t.callee = t.server.joinAsCallee(t.server.lastRoomId());
        t.waitUntil("callee invited", () -> t.callee.hasReceived("offer"));

        t.advance(Duration.ofSeconds(21));
        TextView status = activity.findViewById(R.id.invite_status);
        assertEquals(activity.getString(R.string.video_inviting_no_response), status.getText().toString());
        t.advance(Duration.ofSeconds(10));
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("still inviting", 8, t.status());

        t.advance(Duration.ofSeconds(30));
        t.waitUntil("callee told", () -> t.callee.hasReceived("bye:201"));
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertEquals(0, awaitCard().finalState);
        t.waitUntil("end reported", () -> !callStates().isEmpty());
        assertEquals(201, callStates().get(0).optInt("status"));
    }

    @Test
    public void callerGivingUpEndsTheInviteAsAMissedCall() throws Exception {
        Remote caller = callFromBob("audio");
        t.waitUntil("incoming call joined", () -> t.status() == 7);
        WRTCRoomActivity activity = t.openRoom();

        caller.cancel();
        t.waitUntil("call ended", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertTrue(activity.isFinishing());
        assertEquals("对方已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, awaitCard().finalState);
        assertEquals("bob", cards.get(0).mSenderInfo.mUserId);
    }
}
