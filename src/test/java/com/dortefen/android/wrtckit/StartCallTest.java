/*
 * Drives the caller side of a call through the helper t. Each test starts a call, opens the room
 * activity, lets the remote callee answer, advances the clock, and ends the call. It then checks
 * the fragment on screen, the status number, the call command sent to the callee, the card and the
 * end result that t records. Order matters: openRoom comes after startCall, and the callee is
 * acted on only after it has received the offer.
 */
package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.AudioInviteFragment;
import com.dortefen.android.wrtckit.view.VideoConnectedFragment;
import com.dortefen.android.wrtckit.view.VideoInviteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job 1: the caller starts an audio and a video call from the chat. The call screen opens with
 * the invite screen, the callee accepts, the connected screen counts the time, and hanging up
 * ends the call and hands the call card and the end report to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCallTest {

    private CallTestSupport t;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new helper, and tearDown releases it, so no call state carries over to
        // the next test.
        t = new CallTestSupport();
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    @Test
    public void audioCallIsAcceptedTimedAndHungUp() {
        t.startCall("audio");
        WRTCRoomActivity activity = t.openRoom();
        assertTrue(CallTestSupport.shown(activity) instanceof AudioInviteFragment);
        assertEquals("Peer One", ((TextView) activity.findViewById(R.id.tv_audio_invite_name)).getText().toString());

        // room requested and joined, the command went to the callee through the chat
        t.waitUntil("call command sent", () -> t.commands.size() == 1 && t.status() == 8);
        WRTCCallInfo command = t.commands.get(0);
        assertEquals("peer-1", command.getReceiverId());
        assertEquals("audio", command.getCurrentCallType());
        t.waitUntil("offer reached the callee", () -> t.callee.hasReceived("offer"));

        // the callee accepts (the audio invite screen sends audio-accept)
        t.callee.audioAccept();
        // The status and the fragment are checked together, because reaching status 9 alone does
        // not prove the connected screen has replaced the invite screen.
        t.waitUntil("connected", () -> t.status() == 9
                && CallTestSupport.shown(activity) instanceof AudioConnectedFragment);
        TextView time = activity.findViewById(R.id.time);
        String before = time.getText().toString();
        // The timer follows the helper's clock: three advanced seconds plus the one already shown
        // give 00:04, and the card later records that same 4 as its duration.
        t.advance(Duration.ofSeconds(3));
        assertNotEquals(before, time.getText().toString());
        assertEquals("00:04", time.getText().toString());

        // A local hang-up sends bye:203 to the callee; the manager clears its current state and
        // the activity finishes.
        activity.findViewById(R.id.disconnect).performClick();
        t.waitUntil("callee got the hang-up", () -> t.callee.hasReceived("bye:203"));
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertTrue(activity.isFinishing());

        // Exactly one card and one result: card type 1 for audio, status 3, initiator true, and
        // the result keeps the room id of the command sent at the start.
        assertEquals(1, t.cards.size());
        WRTCCallInfo card = t.cards.get(0);
        assertEquals(1, card.getCallType());
        assertEquals(3, card.getStatusCode());
        assertEquals(4, card.getDuration());
        assertTrue(card.isInitiator());
        assertEquals(1, t.results.size());
        assertEquals(203, t.results.get(0).getStatusOrErrorCode());
        assertEquals(command.getRoomId(), t.results.get(0).getRoomId());
    }

    @Test
    public void videoCallShowsVideoAndEndsWhenTheCalleeHangsUp() {
        t.startCall("video");
        WRTCRoomActivity activity = t.openRoom();
        assertTrue(CallTestSupport.shown(activity) instanceof VideoInviteFragment);

        // Unlike the audio test, this also waits for t.callee to be non-null before reading it.
        t.waitUntil("offer reached the callee", () -> t.callee != null && t.callee.hasReceived("offer"));
        t.callee.accept();
        t.waitUntil("video connected", () -> t.status() == 9
                && CallTestSupport.shown(activity) instanceof VideoConnectedFragment);
        assertEquals(2, WRTCManager.getInstance().getChattingType());
        // Five advanced seconds show 00:06 here, and the card records 6.
        t.advance(Duration.ofSeconds(5));
        assertEquals("00:06", ((TextView) activity.findViewById(R.id.time)).getText().toString());

        // A hang-up from the callee ends with 204 instead of 203, and the local side must not send
        // a bye:203 of its own.
        t.callee.hangup();
        t.waitUntil("call ended", () -> WRTCManager.getInstance().getCurrentState() == null);
        assertTrue(activity.isFinishing());
        WRTCCallInfo card = t.cards.get(0);
        assertEquals(2, card.getCallType());
        assertEquals(3, card.getStatusCode());
        assertEquals(6, card.getDuration());
        assertEquals(204, t.results.get(0).getStatusOrErrorCode());
        assertFalse(t.callee.hasReceived("bye:203"));
    }
}
