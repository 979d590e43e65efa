/*
 * Tests the command path between two logged-in clients against an IM server started for each test.
 * Client 0 sends as alice, and client 1, logged in as bob, records what it receives through the
 * Received listener, which is registered in setUp and removed in tearDown. A call command arrives
 * as raw JSON and is checked field by field. An event command arrives parsed, with the sender in
 * userId. An upload_log command pushed by the server produces an upload and reaches neither list.
 */
package com.common.gmacs.core;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.parse.command.Command;
import com.common.gmacs.parse.command.EventCommand;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.im.ImServer;

/**
 * Commands: a call command reaches the callee as raw JSON (the path CommandLogic takes), an event
 * command is parsed with its sender, and a log upload command is handled inside the client.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    private ImServer server;
    /**
     * One listener per test instance; callbacks append to its lists while await polls them, which
     * copy-on-write lists allow from any thread.
     */
    private final Received received = new Received();

    /** A command listener as WChatInitImpl registers one. */
    static class Received implements CommandManager.OnReceivedCommandListener {
        final List<Command> commands = new CopyOnWriteArrayList<>();
        final List<String> json = new CopyOnWriteArrayList<>();

        @Override
        public void onReceivedCommand(Command command) {
            commands.add(command);
        }

        @Override
        public void onReceivedJSONString(String jsonString) {
            json.add(jsonString);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        server.addUser("alice", SOURCE, "Alice", null);
        server.addUser("bob", SOURCE, "Bob", null);
        ImTestSupport.initClients();
        // Zero is the success code; any other login result fails setUp.
        assertEquals(0, ImTestSupport.login(0, "alice", "t"));
        assertEquals(0, ImTestSupport.login(1, "bob", "t"));
        WChatClient.at(1).getCommandManager().registerOnReceivedCommandListener(received);
    }

    @After
    public void tearDown() {
        // Removed before logging out, because the clients are set up once per class loader and
        // client 1 would otherwise keep this listener into the next test.
        WChatClient.at(1).getCommandManager().unRegisterOnReceivedCommandListener(received);
        ImTestSupport.logoutAll();
        server.stop();
    }

    @Test
    public void callAndEventCommandsReachTheOtherSide() throws Exception {
        // A one-element array lets the anonymous callback write the result; "error" marks a failed
        // start, so the wait still ends.
        final String[] extend = {null};
        WChatClient.at(0).getCommandManager().startCall("bob", SOURCE, "", -1, "room-7", "video", "{}", new CommandManager.OnStartCallCb() {
            @Override
            public void onStartCall(int errorCode, String errorMessage, String ext) {
                extend[0] = errorCode == 0 ? ext : "error";
            }
        });
        // Waits for both the callee's JSON and the caller's own callback.
        await(() -> received.json.size() == 1 && extend[0] != null);
        JSONObject call = new JSONObject(received.json.get(0));
        assertEquals("CALL", call.getString("name"));
        assertEquals("alice", call.getJSONObject("data").getString("sender_id"));
        assertEquals("room-7", call.getJSONObject("data").getString("room_id"));
        // The extension handed back to the caller equals the room id.
        assertEquals("room-7", extend[0]);
        assertEquals("video", call.getJSONObject("data").getString("call_type"));

        EventCommand typing = new EventCommand();
        typing.eventType = "BEINPUTTING";
        typing.userId = "bob";
        typing.userSource = SOURCE;
        WChatClient.at(0).getCommandManager().sendEventCommand(typing);
        await(() -> received.commands.size() == 1);
        EventCommand event = (EventCommand) received.commands.get(0);
        assertEquals("BEINPUTTING", event.eventType);
        // Sent with userId "bob", the receiver, yet received with "alice", the sender.
        assertEquals("alice", event.userId);
    }

    @Test
    public void logUploadCommandIsHandledByTheClient() throws Exception {
        // The command carries seconds, while the upload reports milliseconds: start_time is (now -
        // 3600) * 1000.
        long now = System.currentTimeMillis() / 1000;
        server.pushCommand("bob", SOURCE, new JSONObject().put("cmd_type", "upload_log")
                .put("start_time", now - 3600).put("end_time", now + 60).toString());
        await(() -> !server.logUploads().isEmpty());
        JSONObject upload = server.logUploads().get(0);
        assertEquals((now - 3600) * 1000L, upload.getLong("start_time"));
        assertTrue(upload.getJSONArray("lines").length() > 0);
        // Consumed by the client: listeners never see it.
        assertTrue(received.commands.isEmpty() && received.json.isEmpty());
    }
}
