/*
 * Exercises ChatVM against an in-process IM server with two logged-in clients, index 0 as alice
 * and index 1 as bob. View copies each list ChatVM reports and counts read-status notifications.
 * The tests poll those fields with await because the callbacks arrive on other threads. open
 * builds and starts a ChatVM for one client and waits for its first load. The tests then compare
 * what the view holds with the message store and with the other side's view.
 */
package com.dortefen.wchat.logic.chat;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.dortefen.wchat.logic.chat.vm.ChatVM;
import com.dortefen.wchat.logic.chat.vm.IChatVMCallBack;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.im.ImServer;

/**
 * The chat view model's rules: temporary messages only between the two sides of the talk (and
 * removed when the chat closes), deleted messages leave the list, read receipts reach the sender.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVMRulesTest {

    private ImServer server;

    /** Records the list and the read-receipt notifications. */
    static class View implements IChatVMCallBack {
        /**
         * The fields are volatile because callbacks write them off the test thread while await
         * reads them on it; each list is a fresh copy, so later changes to the list ChatVM passed
         * do not show up in a list a test is reading.
         */
        volatile List<MessageWrapper> list = new ArrayList<>();
        volatile boolean loaded;
        volatile int otherShowedChanges;

        @Override
        public void onMessageListChanged(List<MessageWrapper> messages, int changeType) {
            list = new ArrayList<>(messages);
            loaded = true;
        }

        @Override
        public void onMessageListFocusChanged(List<MessageWrapper> messages, int globalPosition, boolean smoothly) {
            list = new ArrayList<>(messages);
        }

        @Override
        public void onSendMessageResult(Message message, int errorCode, String errorMsg) {
        }

        @Override
        public void onOtherShowedStatusChanged() {
            otherShowedChanges++;
        }

        @Override
        public void onMessageReminderFetched(List<MessageWrapper> preFetchMessages, int unReadMsgCount) {
        }

        @Override
        public void onLoadBackwardsFailed(int errorCode, String errorMsg) {
            // A failed backwards load also counts as loaded, so open returns even when the first
            // history request errors instead of waiting forever.
            loaded = true;
        }

        @Override
        public void onLoadForwardsFailed(int errorCode, String errorMsg) {
        }

        @Override
        public void onBoundaryOfMessageChanged(boolean existBackwards, boolean existForwards) {
        }

        @Override
        public void onTalkOtherUserInfoChanged(UserInfo otherUserInfo) {
        }

        @Override
        public void onSelfUserInfoChanged(UserInfo selfUserInfo) {
        }

        @Override
        public void onDraftBoxMsgChanged(String msg) {
        }

        @Override
        public boolean areTheseMessageNotShowing(int startIndex, int endIndex) {
            return true;
        }

        @Override
        public IMMessage generateReminderMessage() {
            return null;
        }

        @Override
        public MessageWrapper extendMessageModel(Message message) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Both users are registered on the server before the clients are set up, and each login
        // must return 0 for the tests to go on.
        server = ImTestSupport.startServer();
        server.addUser("alice", SOURCE, "Alice", null);
        server.addUser("bob", SOURCE, "Bob", null);
        ImTestSupport.initClients();
        assertEquals(0, ImTestSupport.login(0, "alice", "t"));
        assertEquals(0, ImTestSupport.login(1, "bob", "t"));
    }

    @After
    public void tearDown() {
        ImTestSupport.logoutAll();
        server.stop();
    }

    private static ChatVM open(int client, String otherId, View view) throws Exception {
        // The view model is started with init and then marked as talking; await blocks until the
        // view has reported its first list or a failed load.
        ChatVM chatVM = new ChatVM(WChatClient.at(client), new ChatParam(new TalkOtherPair(otherId, SOURCE, null), 2), view);
        chatVM.init();
        chatVM.setTalking(true);
        await(() -> view.loaded);
        return chatVM;
    }

    @Test
    public void temporaryMessagesStayInsideTheTalk() throws Exception {
        View view = new View();
        ChatVM chat = open(0, "bob", view);
        Message.MessageUserInfo alice = ImTestSupport.user("alice");
        // A receiver outside the talk is refused.
        chat.insertTempMessage(alice, ImTestSupport.user("carol"), "", new IMTipMsg("not here"));
        // Only this insert should reach the list, so a single entry after the wait shows the
        // insert addressed to carol was dropped.
        chat.insertTempMessage(alice, ImTestSupport.user("bob"), "", new IMTipMsg("only for you"));
        await(() -> view.list.size() == 1);
        Message temp = view.list.get(0).getMessage();
        assertEquals("only for you", temp.getMsgContent().getPlainText());
        // The pause gives a late callback from the refused insert time to arrive; the size check
        // after it shows none added a second entry.
        Thread.sleep(100);
        assertEquals(1, view.list.size());

        // Closing the chat deletes the temporary message.
        final long localId = temp.mLocalId;
        // The local id was read before destroy, so the store can still be queried for that message
        // after the view model is gone.
        chat.destroy();
        final List<Message> left = new ArrayList<>();
        final boolean[] answered = {false};
        // Each poll sends a fresh getMessagesAsync for that local id and waits briefly; it passes
        // only when a reply has arrived and holds no message, so a query still in flight is not
        // taken for a deletion.
        await(() -> {
            WChatClient.at(0).getMessageManager().getMessagesAsync("bob", SOURCE, new long[]{localId}, new MessageManager.GetHistoryMsgCb() {
                @Override
                public void done(int errorCode, String errorMessage, List<Message> msgList) {
                    // The callback may run on another thread, so the list and the flag are written
                    // and read under the same lock.
                    synchronized (left) {
                        left.clear();
                        left.addAll(msgList);
                        answered[0] = true;
                    }
                }
            });
            Thread.sleep(50);
            synchronized (left) {
                return answered[0] && left.isEmpty();
            }
        });
    }

    @Test
    public void deletedMessageLeavesTheListAndReceiptReachesSender() throws Exception {
        // Both messages are injected on the server as sent from alice to bob; the two
        // awaitDelivered calls wait until each side has them before any chat is opened.
        server.sendAs("alice", SOURCE, "bob", SOURCE, new JSONObject().put("show_type", "text").put("msg", "first"));
        server.sendAs("alice", SOURCE, "bob", SOURCE, new JSONObject().put("show_type", "text").put("msg", "second"));
        ImTestSupport.awaitDelivered(server, "alice");
        ImTestSupport.awaitDelivered(server, "bob");
        View aliceView = new View();
        ChatVM aliceChat = open(0, "bob", aliceView);
        View bobView = new View();
        ChatVM bobChat = null;
        try {
            await(() -> aliceView.list.size() == 2);
            // Before bob opens his chat, no read position from the other side is known, so the id
            // is zero or below.
            assertTrue(aliceChat.getOtherShowedLastMsgId() <= 0);
            // Bob opens the chat: his view acknowledges the talk and alice sees it as read.
            bobChat = open(1, "alice", bobView);
            final Message second = aliceView.list.get(1).getMessage();
            // Alice's view must learn that bob has read up to her newest message: the read id must
            // equal the server id of the second message, and at least one status callback must
            // have fired.
            await(() -> aliceChat.getOtherShowedLastMsgId() == second.mMsgId && aliceView.otherShowedChanges > 0);

            Message first = aliceView.list.get(0).getMessage();
            // Deleting through the message manager rather than the view model checks that ChatVM
            // follows changes in the store; no callback is passed.
            WChatClient.at(0).getMessageManager().deleteMsgByLocalIdAsync("bob", SOURCE, first.mLocalId, null);
            await(() -> aliceView.list.size() == 1);
            assertEquals("second", aliceView.list.get(0).getMessage().getMsgContent().getPlainText());
            // The Message object that the view already held is flagged as deleted as well.
            assertTrue(first.isDeleted);
            // Bob still has both.
            assertEquals(2, bobView.list.size());
        } finally {
            aliceChat.destroy();
            // bobChat is still null when a failure happens before it is opened, so only the view
            // models actually created are destroyed.
            if (bobChat != null) {
                bobChat.destroy();
            }
        }
    }
}
