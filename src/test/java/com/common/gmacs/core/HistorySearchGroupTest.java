/*
 * Covers history paging, search, contacts and group invitations against an IM server started for
 * each test. The server holds three users, alice's two friendships and a group of bob and alice,
 * and clients 0 and 1 log in as alice and bob. The first test pushes 25 messages from bob to
 * alice, pages them into the chat view model, then checks the global search and the local message
 * search. The second test reads the contacts, loads group members in an open group chat, and has
 * alice invite carol. Carol joins only after bob confirms from the notification he receives, and
 * the group notification then reaches alice's chat.
 */
package com.common.gmacs.core;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.msg.data.IMGroupInviteNotificationMsg;
import com.common.gmacs.msg.data.IMGroupNotificationMsg;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.search.SearchResult;
import com.dortefen.wchat.logic.chat.vm.ChatVM;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.im.ImServer;

/**
 * Job 4: older history paged back in the chat view model, search of contacts, groups, group
 * members and messages, contacts and group members, group invitations confirmed by the owner and
 * the group notification that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorySearchGroupTest {

    private ImServer server;
    private String groupId;

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        server.addUser("alice", SOURCE, "Alice", null);
        server.addUser("bob", SOURCE, "Bob", null);
        server.addUser("carol", SOURCE, "Carol", null);
        server.addFriends("alice", SOURCE, "bob", SOURCE);
        server.addFriends("alice", SOURCE, "carol", SOURCE);
        // bob, listed first, is asserted later to hold owner authority.
        groupId = server.createGroup("Book Club", true, "bob@48", "alice@48");
        ImTestSupport.initClients();
        assertEquals(0, ImTestSupport.login(0, "alice", "t"));
        assertEquals(0, ImTestSupport.login(1, "bob", "t"));
    }

    @After
    public void tearDown() {
        ImTestSupport.logoutAll();
        server.stop();
    }

    @Test
    public void olderHistoryAndSearch() throws Exception {
        for (int i = 0; i < 25; i++) {
            server.sendAs("bob", SOURCE, "alice", SOURCE, new JSONObject().put("show_type", "text")
                    .put("msg", i == 3 ? "about the book" : "line " + i));
        }
        // Waits until the server has no undelivered pushes for alice, so the chat opens on all 25
        // messages.
        ImTestSupport.awaitDelivered(server, "alice");
        MessageSendReceiveTest.ListRecorder view = new MessageSendReceiveTest.ListRecorder();
        ChatVM chat = MessageSendReceiveTest.openChat(0, "bob", SOURCE, 2, view);
        try {
            // The first page is the newest 20; older ones are there to load.
            assertEquals(20, view.list.size());
            // Index 19 holds the newest message, so the list runs oldest first.
            assertEquals("line 24", view.messages().get(19).getMsgContent().getPlainText());
            assertTrue(chat.moreBackwards());
            chat.loadHistoryBackwards();
            // A single backward load brings the remaining 5: 20 + 5 = 25, after which
            // moreBackwards is false.
            await(() -> view.list.size() == 25);
            assertEquals("line 0", view.messages().get(0).getMsgContent().getPlainText());
            assertFalse(chat.moreBackwards());

            final AtomicReference<SearchResult> found = new AtomicReference<>();
            WChatClient.at(0).getClientManager().globalSearch("bo", 1, 10, new ClientManager.SearchResultCb() {
                @Override
                public void done(int errorCode, String errorMessage, SearchResult result) {
                    found.set(result);
                }
            });
            await(() -> found.get() != null);
            SearchResult result = found.get();
            // "bo" matches the contact Bob, the group Book Club, the member Bob and only message 3
            // among the talks.
            assertEquals("Bob", result.contacts.get(0).getName());
            assertEquals("Book Club", result.groups.get(0).getName());
            assertEquals("Bob", result.searchedGroupMembers.get(0).userName);
            assertEquals(1, result.searchedTalks.size());
            assertEquals("about the book", result.searchedTalks.get(0).getMessage().getMsgContent().getPlainText());

            final AtomicReference<long[]> localIds = new AtomicReference<>();
            // This search yields local message ids, which getMessagesAsync then resolves to
            // messages.
            WChatClient.at(0).getMessageManager().searchForMessage("bob", SOURCE, "book", Integer.MAX_VALUE, new ClientManager.SearchForMessageCb() {
                @Override
                public void done(int errorCode, String errorMessage, long[] ids) {
                    localIds.set(ids);
                }
            });
            await(() -> localIds.get() != null);
            final List<Message> messages = new CopyOnWriteArrayList<>();
            WChatClient.at(0).getMessageManager().getMessagesAsync("bob", SOURCE, localIds.get(), new MessageManager.GetHistoryMsgCb() {
                @Override
                public void done(int errorCode, String errorMessage, List<Message> msgList) {
                    messages.addAll(msgList);
                }
            });
            // Exactly one message contains "book", so the wait ends at one.
            await(() -> messages.size() == 1);
            assertEquals("about the book", messages.get(0).getMsgContent().getPlainText());
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the view model attached
            // to client 0.
            chat.destroy();
        }
    }

    @Test
    public void contactsMembersInvitationAndNotification() throws Exception {
        final List<UserInfo> contacts = new CopyOnWriteArrayList<>();
        WChatClient.at(0).getContactsManager().getContactsAsync(new ContactsManager.UserInfoBatchCb() {
            @Override
            public void onGetUserInfoBatch(int errorCode, String errorMessage, List<UserInfo> userInfos) {
                contacts.addAll(userInfos);
            }
        });
        // alice has two friends, bob and carol, who come back in that order.
        await(() -> contacts.size() == 2);
        assertEquals("Bob", contacts.get(0).getName());
        assertEquals("Carol", contacts.get(1).getName());

        // The group chat's view model knows the members once the group is loaded.
        MessageSendReceiveTest.ListRecorder aliceView = new MessageSendReceiveTest.ListRecorder();
        final ChatVM aliceChat = MessageSendReceiveTest.openChat(0, groupId, ImServer.GROUP_SOURCE, 4, aliceView);
        final List<Message> bobInbox = new CopyOnWriteArrayList<>();
        MessageManager.ReceiveMsgListener bobListener = new MessageManager.ReceiveMsgListener() {
            @Override
            public void msgReceived(List<Message> messageList) {
                bobInbox.addAll(messageList);
            }
        };
        // The listener sits on bob's client because, as owner, bob receives the invitation notice.
        WChatClient.at(1).getMessageManager().regReceiveMsgListener(bobListener);
        try {
            // Members load after the chat opens, so the wait covers both the member and its
            // contact.
            await(() -> aliceChat.getGroupMember("bob", SOURCE) != null && aliceChat.getGroupMember("bob", SOURCE).getContact() != null);
            GroupMember owner = aliceChat.getGroupMember("bob", SOURCE);
            assertEquals("Bob", owner.getNameToShow());
            assertEquals(GroupMember.AUTHORITY_OWNER, owner.getAuthority());

            // Alice is not the owner: her invitation waits for bob's confirmation.
            final AtomicInteger inviteCode = new AtomicInteger(-1);
            List<com.common.gmacs.parse.pair.Pair> targets = new java.util.ArrayList<>();
            targets.add(new com.common.gmacs.parse.pair.Pair("carol", SOURCE));
            WChatClient.at(0).getGroupManager().inviteMembersAsync(groupId, ImServer.GROUP_SOURCE, targets, "friend", new ClientManager.CallBack() {
                @Override
                public void done(int errorCode, String errorMessage) {
                    inviteCode.set(errorCode);
                }
            });
            // the notification to bob and the answer to alice come on different threads
            await(() -> bobInbox.size() == 1 && inviteCode.get() != -1);
            assertEquals(0, inviteCode.get());
            // Accepted with code 0, yet the group still has only its two first members until the
            // owner confirms.
            assertEquals(2, server.groupMemberCount(groupId));
            Message notice = bobInbox.get(0);
            IMGroupInviteNotificationMsg invite = (IMGroupInviteNotificationMsg) notice.getMsgContent();
            assertEquals("alice", invite.operator.userId);
            assertEquals("carol", invite.targets.get(0).userId);

            final AtomicInteger confirmCode = new AtomicInteger(-1);
            // The confirmation needs both the invitation id and the id of the notice message.
            WChatClient.at(1).getGroupManager().masterConfirm(groupId, ImServer.GROUP_SOURCE, invite.inviteId, notice.mMsgId, new ClientManager.CallBack() {
                @Override
                public void done(int errorCode, String errorMessage) {
                    confirmCode.set(errorCode);
                }
            });
            // Everyone in the group, alice's open chat included, gets the group notification.
            await(() -> confirmCode.get() == 0 && !aliceView.list.isEmpty());
            // The newest message in alice's group chat is the notification that follows the
            // confirmation.
            Message joined = aliceView.messages().get(aliceView.list.size() - 1);
            IMGroupNotificationMsg notification = (IMGroupNotificationMsg) joined.getMsgContent();
            assertEquals("Alice邀请Carol加入了群聊", notification.getPlainText());
            // The notification's second user is carol.
            assertEquals("carol", notification.users.get(1).id);
            assertEquals(3, server.groupMemberCount(groupId));

            final AtomicReference<UserInfo> group = new AtomicReference<>();
            WChatClient.at(0).getContactsManager().getLatestUserInfoAsync(groupId, ImServer.GROUP_SOURCE, new ContactsManager.GetUserInfoCb() {
                @Override
                public void done(int errorCode, String errorMessage, UserInfo userInfo) {
                    group.set(userInfo);
                }
            });
            await(() -> group.get() != null);
            // Reading the group through the contacts manager gives a Group whose count and member
            // list already include carol.
            assertEquals(3, ((Group) group.get()).getCurrentCount());
            assertNotNull(((Group) group.get()).getMember("carol", SOURCE));
        } finally {
            // Cleans up in finally, because the clients are shared across tests and the listener
            // and view model would outlive a failed assertion.
            WChatClient.at(1).getMessageManager().unregReceiveMsgListener(bobListener);
            aliceChat.destroy();
        }
    }
}
