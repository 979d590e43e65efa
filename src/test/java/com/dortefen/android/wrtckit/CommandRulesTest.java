package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.command.WRTCCommand;
import com.dortefen.android.wrtckit.command.WRTCEventCommand;
import com.dortefen.android.wrtckit.command.WRTCIPCallCommand;
import com.dortefen.android.wrtckit.command.WRTCRunningModeCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.rtc.Remote;

/**
 * The call commands the chat delivers (parsing, IP call records, mixed calls and their running
 * mode event), busy answers, and the video window size.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

    private CallTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new CallTestSupport();
        // The process is marked foreground for every test here, so incoming calls are handled as
        // with the app in use.
        t.foreground(true);
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    @Test
    public void commandsParseByNameAndOthersAreDropped() {
        // Three kinds are dropped as null: text that is not JSON, an unknown name, and an
        // UPDATEEVENT whose event_type the parser does not know.
        assertNull(WRTCCommand.parseWRTCCommand("not json"));
        assertNull(WRTCCommand.parseWRTCCommand("{\"name\":\"HELLO\",\"data\":{}}"));
        assertNull(WRTCCommand.parseWRTCCommand("{\"name\":\"UPDATEEVENT\",\"event_type\":\"other\"}"));

        // The extend field is a JSON string inside the JSON; isMix "1" in it makes the call mixed,
        // and a command parsed this way is not the initiator.
        WRTCCallCommand call = (WRTCCallCommand) WRTCCommand.parseWRTCCommand(
                "{\"name\":\"CALL\",\"data\":{\"sender_id\":\"a\",\"room_id\":\"r9\",\"extend\":\"{\\\"isMix\\\":\\\"1\\\"}\"}}");
        assertEquals("r9", call.getRoomId());
        assertTrue(call.isMixed);
        assertTrue(!call.isInitiator);

        // from_source arrives as the string "3" and is read as the int 3; event_info is again a
        // nested JSON string that holds the room and the mode.
        WRTCRunningModeCommand event = (WRTCRunningModeCommand) WRTCCommand.parseWRTCCommand(
                "{\"name\":\"UPDATEEVENT\",\"event_type\":\"runningMode\",\"from_id\":\"b\",\"from_source\":\"3\","
                        + "\"event_info\":\"{\\\"room_id\\\":\\\"r9\\\",\\\"runningMode\\\":1}\"}");
        assertEquals(3, event.fromSource);
        assertEquals("r9", event.roomId);
        assertEquals(1, event.runningMode);

        // The mixed initiator command writes into extend the same isMix marker that the parser
        // reads.
        assertEquals("{\"isMix\":\"1\"}", WRTCCallCommand.getInitiatorMixedAudioCallCommand("a", 1, "b", 1, null, null, "").extend);
    }

    @Test
    public void ipCallCommandOnlyLeavesARecord() {
        // Duration and msg_status are filled in by String.format, giving the pairs 42/9, 0/7 and
        // 0/1 below.
        String json = "{\"name\":\"FREECALL\",\"data\":{\"sender_id\":\"me\",\"sender_source\":2,\"to_id\":\"peer\","
                + "\"to_source\":2,\"extend\":\"{\\\"duration\\\":%d,\\\"msg_status\\\":%d}\"}}";
        WRTCCommand talked = WRTCCommand.parseWRTCCommand(String.format(json, 42, 9));
        WRTCCommand missed = WRTCCommand.parseWRTCCommand(String.format(json, 0, 7));
        WRTCCommand refused = WRTCCommand.parseWRTCCommand(String.format(json, 0, 1));
        assertTrue(talked instanceof WRTCIPCallCommand);
        WRTCManager.getInstance().onReceiveWRTCCommand(talked);
        WRTCManager.getInstance().onReceiveWRTCCommand(missed);
        WRTCManager.getInstance().onReceiveWRTCCommand(refused);

        // FREECALL commands leave no call running; each only adds a card, with call type 3.
        assertNull(WRTCManager.getInstance().getCurrentState());
        assertEquals(3, t.cards.size());
        assertEquals(3, t.cards.get(0).getCallType());
        // msg_status maps to card status: 9 gives 3 with the duration of 42 kept, 7 gives 0, and 1
        // gives 1. No end report is sent for any of them.
        assertEquals(3, t.cards.get(0).getStatusCode());
        assertEquals(42, t.cards.get(0).getDuration());
        assertEquals(0, t.cards.get(1).getStatusCode());
        assertEquals(1, t.cards.get(2).getStatusCode());
        assertTrue(t.results.isEmpty());
    }

    @Test
    public void mixedCallTellsTheCallerTheAppRunsAndTheCallerStopsTheIpSwitch() throws Exception {
        // The stub server holds a room for the incoming call, so the callee side has a room to
        // join.
        Remote caller = t.server.callFrom("audio");
        WRTCCallCommand command = (WRTCCallCommand) WRTCCommand.parseWRTCCommand(
                "{\"name\":\"CALL\",\"data\":{\"sender_id\":\"peer-2\",\"sender_source\":2,\"to_id\":\"me\","
                        + "\"to_source\":2,\"room_id\":\"" + caller.roomId() + "\",\"call_type\":\"audio\","
                        + "\"extend\":\"{\\\"isMix\\\":\\\"1\\\"}\"}}");
        t.receive(command);
        // A mixed incoming call makes the callee send one runningMode event back, with from_id
        // "me", cachedName set to the caller, and event_info naming the room and mode 1.
        t.waitUntil("event sent", () -> t.events.size() == 1);
        WRTCEventCommand event = t.events.get(0);
        assertEquals("runningMode", event.eventType);
        assertEquals("me", event.fromId);
        assertEquals("peer-2", event.cachedName);
        JSONObject info = new JSONObject(event.eventInfo);
        assertEquals(caller.roomId(), info.getString("room_id"));
        assertEquals(1, info.getInt("runningMode"));

        // on the caller's side the same event marks the mixed call as running in the app
        WRTCManager.getInstance().finishCall();
        WRTCManager.getInstance().startCall("im-token", "device-1", t.app,
                WRTCCallCommand.getInitiatorMixedAudioCallCommand("me", 2, "peer-1", 2, null, "Peer One", null));
        t.openRoom();
        // The room id is known only once the call command has gone to the chat, so it is read from
        // t.commands.
        t.waitUntil("call command sent", () -> t.commands.size() == 1);
        String roomId = t.commands.get(0).getRoomId();
        // An event naming a different room must leave mixedRunning false.
        WRTCManager.getInstance().onReceiveWRTCCommand(WRTCEventCommand.generateEventCommand(new JSONObject()
                .put("event_type", "runningMode").put("from_id", "peer-1").put("from_source", "2")
                .put("event_info", new JSONObject().put("room_id", "other-room").put("runningMode", 1).toString())));
        assertTrue(!WRTCManager.getInstance().getCurrentState().mixedRunning);
        // The matching room from the callee's id turns mixedRunning true.
        WRTCManager.getInstance().onReceiveWRTCCommand(WRTCEventCommand.generateEventCommand(new JSONObject()
                .put("event_type", "runningMode").put("from_id", "peer-1").put("from_source", "2")
                .put("event_info", new JSONObject().put("room_id", roomId).put("runningMode", 1).toString())));
        assertTrue(WRTCManager.getInstance().getCurrentState().mixedRunning);
    }

    @Test
    public void busyNeedsARoomAndBothParties() {
        Remote caller = t.server.callFrom("audio");
        // With an empty room id, busy writes nothing, so a card needs a room.
        WRTCCallCommand noRoom = CallTestSupport.incomingCommand("", "audio");
        WRTCManager.getInstance().init("im-token", "me", 2, "", t.app);
        WRTCManager.getInstance().busy(noRoom);
        assertTrue(t.cards.isEmpty());

        // With a real room, busy writes card status 5 and report code 208, and the caller receives
        // bye with 208; no call state is created for the busy answer.
        WRTCManager.getInstance().busy(CallTestSupport.incomingCommand(caller.roomId(), "audio"));
        assertEquals(5, t.cards.get(0).getStatusCode());
        assertEquals(208, t.results.get(0).getStatusOrErrorCode());
        t.waitUntil("caller told busy", () -> caller.hasReceived("bye:208"));
        assertNull(WRTCManager.getInstance().getCurrentState());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void videoWindowKeepsTheStreamsShape() {
        // The qualifiers give 360x640 dp at xxhdpi, 3 px per dp, so 1080x1920 px. A 640x480 stream
        // fills the width at 1080x810 px, and 810/1920 = 0.421875 of the height.
        float[] ratio = WRTCManager.getInstance().resizeVideoWindow(t.app, 640, 480, null);
        assertArrayEquals(new float[]{1.0f, 0.421875f}, ratio, 1e-6f);
        // getRatio returns the ratio the last resize computed.
        assertArrayEquals(ratio, WRTCManager.getInstance().getRatio(), 0f);
        // a portrait stream fills the height: 480x640 becomes 1440x1920, wider than the screen
        assertArrayEquals(new float[]{1440f / 1080f, 1.0f}, WRTCManager.getInstance().resizeVideoWindow(t.app, 480, 640, null), 1e-6f);
    }
}
