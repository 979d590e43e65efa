/*
 * Sends every message kind end to end against a fresh ImServer. setUp creates alice, bob and a
 * group holding both, and logs slot 0 in as alice and slot 1 as bob. IMMessageSender sends through
 * a slot's message manager and collects the callbacks in a Results. openChat builds a ChatVM for
 * the receiving side, whose ListRecorder keeps only the latest list it is handed. Tests wait for
 * the send codes, then for the expected count in the receiver's list, and compare downloaded media
 * bytes with what was written to temp files. ImRulesTest reuses Results, ListRecorder and
 * openChat.
 */
package com.common.gmacs.core;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMFileMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vm.ChatVM;
import com.dortefen.wchat.logic.chat.vm.IChatVMCallBack;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;
import com.common.gmacs.parse.contact.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.im.ImServer;

/**
 * Job 2: text, image, audio, video, file and location messages sent through the message manager
 * the way the chat screen sends them, received by the other account's chat view model, in a
 * one-to-one talk and in a group; a failed send is marked failed and resent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSendReceiveTest {

    private ImServer server;
    private String groupId;

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        server.addUser("alice", SOURCE, "Alice", null);
        server.addUser("bob", SOURCE, "Bob", null);
        // The group id is kept in a field because textAndImageInGroup opens bob's group chat with
        // it and alice sends to it.
        groupId = server.createGroup("Team", false, "alice@48", "bob@48");
        ImTestSupport.initClients();
        assertEquals(0, ImTestSupport.login(0, "alice", "t"));
        assertEquals(0, ImTestSupport.login(1, "bob", "t"));
    }

    @After
    public void tearDown() {
        ImTestSupport.logoutAll();
        server.stop();
    }

    /** Collects send results, as the screens' send listeners do. */
    static class Results implements MessageManager.SendIMMsgListener {
        /**
         * saved receives the stored Message and codes the final result; tests wait on codes.size()
         * because a code is added only when a send finishes, successfully or not.
         */
        final List<Message> saved = new CopyOnWriteArrayList<>();
        final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Override
        public void onAfterSaveMessage(Message message, int errorCode, String errorMessage) {
            saved.add(message);
        }

        @Override
        public void onSendMessageResult(Message message, int errorCode, String errorMessage) {
            codes.add(errorCode);
        }
    }

    /** A chat view model's callback that only records the list it is given. */
    static class ListRecorder implements IChatVMCallBack {
        /**
         * The list is swapped for a fresh copy, never changed in place, and is volatile, so the
         * test thread polling in await always reads a complete snapshot.
         */
        volatile List<MessageWrapper> list = new ArrayList<>();
        /** The first page of history has been answered (empty pages end as a failed load). */
        volatile boolean loaded;

        /**
         * Unwraps the snapshot present at the moment of the call, so calling again after new
         * messages can return a longer list.
         */
        List<Message> messages() {
            List<Message> result = new ArrayList<>();
            for (MessageWrapper wrapper : list) {
                result.add(wrapper.getMessage());
            }
            return result;
        }

        @Override
        public void onMessageListChanged(List<MessageWrapper> messages, int changeType) {
            list = new ArrayList<>(messages);
            // Any list callback counts as an answered first page, and openChat waits on this flag.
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
        }

        @Override
        public void onMessageReminderFetched(List<MessageWrapper> preFetchMessages, int unReadMsgCount) {
        }

        @Override
        public void onLoadBackwardsFailed(int errorCode, String errorMsg) {
            // An empty history ends in a failed backward load, not a list change, so this also
            // sets loaded; otherwise openChat would wait forever on a new talk.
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

    private static File tempFile(String name, byte[] data) throws Exception {
        // The name is passed as the suffix, so an extension such as ".png" ends the file name; the
        // file is removed when the JVM exits.
        File file = File.createTempFile("imtest", name);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole response in 4096-byte chunks until read returns -1, and returns every
        // byte received, which may be none.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Opens a chat and waits for its first page of history. */
    static ChatVM openChat(int clientIndex, String otherId, int otherSource, int talkType, ListRecorder recorder) throws Exception {
        // The third TalkOtherPair argument is null; init, then setTalking(true), starts the view
        // model, and the caller must destroy the returned ChatVM.
        ChatVM chatVM = new ChatVM(WChatClient.at(clientIndex), new ChatParam(new TalkOtherPair(otherId, otherSource, null), talkType), recorder);
        chatVM.init();
        chatVM.setTalking(true);
        await(() -> recorder.loaded);
        return chatVM;
    }

    @Test
    public void allKindsInOneToOneTalk() throws Exception {
        ListRecorder bobView = new ListRecorder();
        ChatVM bobChat = openChat(1, "alice", SOURCE, 2, bobView);
        try {
            byte[] imageBytes = new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            byte[] audioBytes = new byte[]{4, 5, 6, 7};
            byte[] videoBytes = new byte[]{8, 9, 10};
            byte[] fileBytes = "report".getBytes("UTF-8");
            // The six messages go out in this order, and the receiver's list is checked by
            // position in that same order, index 0 for the text up to index 5 for the location.
            IMMessageSender alice = new IMMessageSender(0, ImTestSupport.user("bob"), 2);
            alice.send(new IMTextMsg("hello bob", ""));
            alice.send(new IMImageMsg(tempFile(".png", imageBytes).getPath(), "", false));
            alice.send(new IMAudioMsg(tempFile(".amr", audioBytes).getPath(), 3, ""));
            IMVideoMsg video = new IMVideoMsg(tempFile(".mp4", videoBytes).getPath(), "");
            video.setThumbnailUrl(tempFile(".jpg", imageBytes).getPath());
            alice.send(video);
            IMFileMsg file = new IMFileMsg();
            file.originalFileName = "report.txt";
            file.url = tempFile(".txt", fileBytes).getPath();
            file.size = fileBytes.length;
            alice.send(file);
            alice.send(new IMLocationMsg(116.4, 39.9, "Beijing", ""));
            // All six codes must arrive before checking; each saved copy must then be marked sent
            // with a positive mMsgId.
            await(() -> alice.results.codes.size() == 6);
            for (int code : alice.results.codes) {
                assertEquals(0, code);
            }
            for (Message sent : alice.results.saved) {
                assertTrue(sent.isMsgSendSuccess());
                assertTrue(sent.mMsgId > 0);
            }

            await(() -> bobView.list.size() == 6);
            List<Message> received = bobView.messages();
            assertEquals("hello bob", ((IMTextMsg) received.get(0).getMsgContent()).getPlainText());
            IMImageMsg image = (IMImageMsg) received.get(1).getMsgContent();
            // Downloading the path the receiver was given shows that the local temp file was
            // uploaded and the same bytes came back.
            assertArrayEquals(imageBytes, download(image.getNetworkPath()));
            IMAudioMsg audio = (IMAudioMsg) received.get(2).getMsgContent();
            assertEquals(3, audio.mDuration);
            assertArrayEquals(audioBytes, download(audio.mUrl));
            IMVideoMsg receivedVideo = (IMVideoMsg) received.get(3).getMsgContent();
            assertArrayEquals(videoBytes, download(receivedVideo.getNetworkPath()));
            assertArrayEquals(imageBytes, download(receivedVideo.getThumbnailUrl()));
            IMFileMsg receivedFile = (IMFileMsg) received.get(4).getMsgContent();
            assertEquals("report.txt", receivedFile.originalFileName);
            assertArrayEquals(fileBytes, download(receivedFile.url));
            IMLocationMsg location = (IMLocationMsg) received.get(5).getMsgContent();
            assertEquals("Beijing", location.mAddress);
            // The location was built as (116.4, 39.9), and mLatitude reading 39.9 shows that the
            // second constructor argument is the latitude.
            assertEquals(39.9, location.mLatitude, 0.0001);
            for (Message message : received) {
                assertTrue(!message.isSentBySelf && message.getTalkOtherUserInfo().mUserId.equals("alice"));
            }
        } finally {
            bobChat.destroy();
        }
    }

    @Test
    public void textAndImageInGroup() throws Exception {
        ListRecorder bobView = new ListRecorder();
        // Group chats are opened with ImServer.GROUP_SOURCE and talk type 4; received messages
        // then carry alice as sender and the group id as the talk's other side.
        ChatVM bobChat = openChat(1, groupId, ImServer.GROUP_SOURCE, 4, bobView);
        try {
            IMMessageSender alice = new IMMessageSender(0, ImTestSupport.group(groupId), 4);
            alice.send(new IMTextMsg("hello team", ""));
            alice.send(new IMImageMsg(tempFile(".png", new byte[]{1, 2}).getPath(), "", true));
            await(() -> bobView.list.size() == 2);
            Message text = bobView.messages().get(0);
            assertEquals(4, text.mTalkType);
            assertEquals("alice", text.mSenderInfo.mUserId);
            assertEquals(groupId, text.getTalkOtherUserInfo().mUserId);
            assertTrue(bobView.messages().get(1).getMsgContent() instanceof IMImageMsg);
        } finally {
            bobChat.destroy();
        }
    }

    @Test
    public void failedSendIsMarkedAndResent() throws Exception {
        ListRecorder bobView = new ListRecorder();
        ChatVM bobChat = openChat(1, "alice", SOURCE, 2, bobView);
        try {
            // While the server is unavailable, the send must end with a non-zero code and the
            // message marked failed.
            server.setAvailable(false);
            IMMessageSender alice = new IMMessageSender(0, ImTestSupport.user("bob"), 2);
            final Message message = alice.send(new IMTextMsg("are you there", ""));
            await(() -> alice.results.codes.size() == 1);
            assertNotEquals(0, (int) alice.results.codes.get(0));
            assertTrue(message.isMsgSendFailed());

            server.setAvailable(true);
            // The resend reuses the same Message and the same Results, so its code is the second
            // entry, at index 1.
            WChatClient.at(0).getMessageManager().resendIMMsg(message, alice.results);
            await(() -> alice.results.codes.size() == 2);
            assertEquals(0, (int) alice.results.codes.get(1));
            assertTrue(message.isMsgSendSuccess());
            // bob sees only one message, which shows the failed attempt never reached him.
            await(() -> bobView.list.size() == 1);
            assertEquals("are you there", bobView.messages().get(0).getMsgContent().getPlainText());
        } finally {
            bobChat.destroy();
        }
    }

    /** Sends as WChatDetailBaseActivity does: getMessageManager(shop).sendIMMsg(talkType, ...). */
    static class IMMessageSender {
        /**
         * Each sender owns its Results, so the codes and saved messages checked belong only to
         * that sender's sends.
         */
        final int clientIndex;
        final Message.MessageUserInfo to;
        final int talkType;
        final Results results = new Results();

        IMMessageSender(int clientIndex, Message.MessageUserInfo to, int talkType) {
            this.clientIndex = clientIndex;
            this.to = to;
            this.talkType = talkType;
        }

        Message send(IMMessage content) {
            return WChatClient.at(clientIndex).getMessageManager(null).sendIMMsg(talkType, content, "", to, null, results);
        }
    }
}
