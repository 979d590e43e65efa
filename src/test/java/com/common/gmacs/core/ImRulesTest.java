/*
 * Runs the IM client against an ImServer started fresh for each test, with client slots 0 and 1
 * reached through WChatClient.at and the ImTestSupport helpers. setUp registers alice with a fixed
 * token and bob with none, then initialises the clients; tearDown logs every client out before
 * stopping the server. Tests watch outcomes through connect listeners, send listeners and a chat
 * view model, and poll asynchronous results with await. Each listener added to a client manager is
 * removed in a finally block, so its callbacks do not reach later tests. One test also checks the
 * coordinate conversion in GmacsUtils.
 */
package com.common.gmacs.core;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.gmacs.utils.GmacsUtils;
import com.common.gmacs.ImTestSupport;
import com.common.gmacs.msg.data.IMModifyMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.logic.chat.vm.ChatVM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.im.ImServer;

/**
 * The client's rules and error paths: refused logins, being logged in elsewhere, sending to a
 * group one is not in, and recalling messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {

    private ImServer server;

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        // alice's token is fixed, so another token such as "stale" is refused; bob has a null
        // token and later logs in successfully with "t".
        server.addUser("alice", SOURCE, "Alice", "token-alice");
        server.addUser("bob", SOURCE, "Bob", null);
        ImTestSupport.initClients();
    }

    @After
    public void tearDown() {
        // The clients are static slots shared by every test, so they are logged out here, while
        // the server they talk to is still running.
        ImTestSupport.logoutAll();
        server.stop();
    }

    /** Records what a connection listener is told. */
    static class Connection implements ClientManager.ConnectListener {
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<String> invalidTokens = new CopyOnWriteArrayList<>();

        @Override
        public void connectionTokenInvalid(String errorMessage) {
            invalidTokens.add(errorMessage);
        }

        @Override
        public void connectStatusChanged(int status) {
            statuses.add(status);
        }
    }

    @Test
    public void refusedLogins() throws Exception {
        Connection connection = new Connection();
        ClientManager clientManager = (ClientManager) WChatClient.at(0).getClientManager();
        // Registered before logging in, so the invalid-token callback caused by the refused login
        // below is captured.
        clientManager.regConnectListener(connection);
        try {
            // A wrong token is refused by the server and reported as an invalid token.
            assertEquals(40100, ImTestSupport.login(0, "alice", "stale"));
            // A refused login must leave exactly one invalid-token report, connection status 0 and
            // no server session for alice.
            assertEquals(1, connection.invalidTokens.size());
            assertEquals(0, clientManager.getConnectionStatus());
            assertEquals(0, server.sessionCount("alice", SOURCE));

            // An empty user id never reaches the server.
            final AtomicInteger code = new AtomicInteger();
            clientManager.loginAsync("", SOURCE, "", "token", new ClientManager.CallBack() {
                @Override
                public void done(int errorCode, String errorMessage) {
                    code.set(errorCode);
                }
            });
            assertEquals(Gmacs.Error.ERROR_PARAMS.getErrorCode(), code.get());
        } finally {
            clientManager.unRegConnectListener(connection);
        }
    }

    @Test
    public void loginOnAnotherDeviceKicksTheFirst() throws Exception {
        Connection connection = new Connection();
        WChatClient.at(0).getClientManager().regConnectListener(connection);
        try {
            // Both slots log in as the same user with different device ids; the second login
            // should move slot 0 to status 4, seen both by polling and by the listener, while slot
            // 1 reports status 3.
            assertEquals(0, ImTestSupport.login(0, "alice", "token-alice", "phone-1"));
            assertEquals(0, ImTestSupport.login(1, "alice", "token-alice", "phone-2"));
            await(() -> WChatClient.at(0).getClientManager().getConnectionStatus() == 4);
            assertTrue(connection.statuses.contains(4));
            assertEquals(3, WChatClient.at(1).getClientManager().getConnectionStatus());
        } finally {
            WChatClient.at(0).getClientManager().unRegConnectListener(connection);
        }
    }

    @Test
    public void onlyMembersSendToAGroup() throws Exception {
        // The group's only member is bob, so alice, who is logged in on slot 0, is not a member.
        String groupId = server.createGroup("Others", false, "bob@48");
        assertEquals(0, ImTestSupport.login(0, "alice", "token-alice"));
        MessageSendReceiveTest.Results results = new MessageSendReceiveTest.Results();
        // sendIMMsg returns the local Message at once; the server's answer arrives later through
        // results, and the test expects code 42030 and the message marked failed.
        Message message = WChatClient.at(0).getMessageManager().sendIMMsg(4, new IMTextMsg("let me in", ""), "",
                ImTestSupport.group(groupId), null, results);
        await(() -> results.codes.size() == 1);
        assertEquals(42030, (int) results.codes.get(0));
        assertTrue(message.isMsgSendFailed());
    }

    @Test
    public void onlyTheSenderRecallsAndTheOtherSideSeesTheNotice() throws Exception {
        assertEquals(0, ImTestSupport.login(0, "alice", "token-alice"));
        assertEquals(0, ImTestSupport.login(1, "bob", "t"));
        MessageSendReceiveTest.ListRecorder bobView = new MessageSendReceiveTest.ListRecorder();
        // Bob's chat with alice is opened before anything is sent, so the incoming message and its
        // later recall both appear in bobView.
        ChatVM bobChat = MessageSendReceiveTest.openChat(1, "alice", SOURCE, 2, bobView);
        try {
            MessageSendReceiveTest.Results results = new MessageSendReceiveTest.Results();
            final Message sent = WChatClient.at(0).getMessageManager().sendIMMsg(2, new IMTextMsg("oops", ""), "",
                    ImTestSupport.user("bob"), null, results);
            await(() -> results.codes.size() == 1 && bobView.list.size() == 1);
            final Message received = bobView.messages().get(0);

            // Starting at -1 separates "no callback yet" from a callback with code 0; bob's own
            // recall is read without await, so it must fail synchronously with ERROR_PARAMS,
            // because he is not the sender.
            final AtomicInteger bobCode = new AtomicInteger(-1);
            WChatClient.at(1).getMessageManager().undoByMsgIdAsync("alice", SOURCE, received.mLocalId, new ClientManager.CallBack() {
                @Override
                public void done(int errorCode, String errorMessage) {
                    bobCode.set(errorCode);
                }
            });
            assertEquals(Gmacs.Error.ERROR_PARAMS.getErrorCode(), bobCode.get());

            final AtomicInteger aliceCode = new AtomicInteger(-1);
            // alice recalls by the local id of her own sent copy, and the wait covers both her
            // success code and bob's view swapping the content.
            WChatClient.at(0).getMessageManager().undoByMsgIdAsync("bob", SOURCE, sent.mLocalId, new ClientManager.CallBack() {
                @Override
                public void done(int errorCode, String errorMessage) {
                    aliceCode.set(errorCode);
                }
            });
            // The message keeps its place in bob's list and turns into the recall notice.
            await(() -> aliceCode.get() == 0 && bobView.messages().get(0).getMsgContent() instanceof IMModifyMsg);
            IMModifyMsg notice = (IMModifyMsg) bobView.messages().get(0).getMsgContent();
            assertEquals("Alice撤回了一条消息", notice.getPlainText());
            assertEquals("oops", notice.replacedMessageText.toString());
            // The same local id shows the recalled message was replaced in place, not appended as
            // a new entry.
            assertEquals(received.mLocalId, bobView.messages().get(0).mLocalId);

            // A recalled message cannot be recalled again.
            final AtomicInteger again = new AtomicInteger(-1);
            // A second recall of the same message is answered asynchronously, so the test waits
            // until the code becomes 42042.
            WChatClient.at(0).getMessageManager().undoByMsgIdAsync("bob", SOURCE, sent.mLocalId, new ClientManager.CallBack() {
                @Override
                public void done(int errorCode, String errorMessage) {
                    again.set(errorCode);
                }
            });
            await(() -> again.get() == 42042);
        } finally {
            bobChat.destroy();
        }
    }

    @Test
    public void aMarsPointConvertsToItsBaiduPoint() {
        // Beijing railway station: GCJ-02 (39.90245, 116.42703) is BD-09 (39.90851, 116.43351).
        double[] bd = GmacsUtils.gmacsBdEncrypt(39.90245, 116.42703);
        // The tolerance of 1e-5 degrees allows for rounding in the last published digit of each
        // coordinate.
        assertEquals(39.90851, bd[0], 1e-5);
        assertEquals(116.43351, bd[1], 1e-5);
    }
}
