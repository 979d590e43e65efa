/*
 * Implements message operations against the IM server through ClientInternal. A MessageStore keeps
 * adopted server messages, pending messages the server lacks, and their local ids. sendIMMsg saves
 * the new message as pending and sending and tells listeners. It then queues deliver on a single
 * send thread, which compresses video, uploads attachments, posts the message and confirms it in
 * the store. stopSendingMessage works through the shared stoppedUuids set, which deliver checks.
 * History queries fetch a server page, add the pending messages that fall inside that page's
 * range, and sort the result newest first. attach must run before anything else, since engine()
 * and the push handler read the client field.
 */
package com.common.gmacs.core;

import android.text.TextUtils;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.WithAttachment;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.parse.command.HunterCommand;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.message.BatchForwardMsgItem;
import com.common.gmacs.parse.message.Collection;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.search.SearchedTalk;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 消息管理。消息走 ClientInternal 到 IM 服务端；本端的缓存、待发消息与本地 id 在 MessageStore 中。
 * 店铺会话用 ShopMessageManager，它与本客户端的 MessageManager 共用缓存与监听者。
 */
public class MessageManager implements IMessageManager {

    private static final String TAG = "MessageManager";
    /**
     * Created lazily in getInstance with double-checked locking; volatile, so other threads never
     * see a partly built object.
     */
    private static volatile MessageManager instance;

    /**
     * Set by attach. Until then it is null, so any path that reaches engine() or
     * client.getUserId() fails.
     */
    WChatClient client;
    /**
     * Every server message parsed here passes through store.adopt, and every local-only message
     * through addPending. The local ids used by the lookup, delete, update and recall methods
     * therefore resolve against this store.
     */
    MessageStore store = new MessageStore();
    /**
     * Keyed by UUID. A send or resend adds the message, and finishSend removes it whatever the
     * outcome. onLogout also clears it.
     */
    ConcurrentHashMap<String, Message> sendingMessageMap = new ConcurrentHashMap<>();
    /**
     * Holds UUIDs whose send was asked to stop. deliver checks it during upload progress and again
     * before posting. finishSend and resendIMMsg remove the entry.
     */
    Set<String> stoppedUuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * compressVideo adds each UUID it compresses, and nothing here removes them. A resent video is
     * therefore not compressed a second time.
     */
    Set<String> compressedUuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is
     * iterating, with no ConcurrentModificationException and no locking.
     */
    List<ReceiveMsgListener> receiveListeners = new CopyOnWriteArrayList<>();
    List<SendIMMsgListener> sendListeners = new CopyOnWriteArrayList<>();
    List<InsertLocalMessageCb> insertListeners = new CopyOnWriteArrayList<>();
    List<DeleteMsgListener> deleteListeners = new CopyOnWriteArrayList<>();
    /**
     * 发送（含上传附件）逐条进行，服务端收到的顺序与发送顺序一致。
     */
    ExecutorService sendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "wchat-send");
            // A daemon thread, so this worker alone does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Only msg and msg_replace pushes are handled here; connection and token events are ignored.
     */
    private final ClientInternal.PushListener pushListener = new ClientInternal.PushListener() {
        @Override
        public void onPush(String type, JSONObject event) {
            if ("msg".equals(type) || "msg_replace".equals(type)) {
                JSONObject json = event.optJSONObject("message");
                if (json == null) {
                    return;
                }
                Message parsed = Message.fromJson(json, client.getUserId(), client.getSource());
                // For msg_replace the known-message check below is skipped. A replacement for a
                // message already seen still reaches listeners, marked with setReplaceMessage.
                boolean replace = "msg_replace".equals(type);
                // A message already fetched (with history or the talk list) is not new any more.
                if (!replace && store.isKnown(parsed.mMsgId)) {
                    return;
                }
                Message message = store.adopt(parsed);
                if (replace) {
                    message.setReplaceMessage(true);
                }
                // Each push is delivered as a one-element list, the same type msgReceived receives
                // for batches from handleHunterCommand.
                List<Message> list = new ArrayList<>(1);
                list.add(message);
                for (ReceiveMsgListener listener : receiveListeners) {
                    listener.msgReceived(list);
                }
            }
        }

        @Override
        public void onConnectionStatusChanged(int status) {
        }

        @Override
        public void onTokenInvalid(String errorMessage) {
        }
    };

    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any request or push. It sets the client that engine(), the parsers and
     * sendIMMsg read, and subscribes the push handler.
     */
    void attach(WChatClient client) {
        this.client = client;
        client.getClientInternal().addPushListener(pushListener);
    }

    /**
     * 店铺参数；普通会话为 null。
     */
    ShopParams shopParams() {
        // otherJson, sendIMMsg and insert take their shop data from here. This class returns null,
        // so its request bodies carry no "shop" key and its new messages have no shop params.
        return null;
    }

    /**
     * Looked up through the client on every call, so it always uses whichever ClientInternal the
     * attached client currently holds.
     */
    ClientInternal engine() {
        return client.getClientInternal();
    }

    /**
     * 登出后清空缓存与发送中的消息。
     */
    void onLogout() {
        // The listener lists and compressedUuids are not cleared, so registrations carry over to
        // the next login.
        store.clear();
        sendingMessageMap.clear();
        stoppedUuids.clear();
    }

    /**
     * 补拉：服务端要求重新同步某会话时，取最新一页交给收消息的监听者（已见过的消息本地 id 不变）。
     */
    void handleHunterCommand(final HunterCommand command) {
        // A null command or an empty otherId is ignored without a request.
        if (command == null || TextUtils.isEmpty(command.otherId)) {
            return;
        }
        // -1 asks getHistoryAsync for the newest page, here 20 messages, including pending ones.
        getHistoryAsync(command.otherId, command.otherSource, -1, 20, new GetHistoryMsgCb() {
            @Override
            public void done(int errorCode, String errorMessage, List<Message> msgList) {
                if (errorCode != 0 || msgList == null || msgList.isEmpty()) {
                    return;
                }
                // History comes newest first and is reversed so receivers see the page oldest
                // first, like messages arriving in order. It is copied first because reversing
                // msgList in place would change the list the history callback was given.
                List<Message> oldestFirst = new ArrayList<>(msgList);
                Collections.reverse(oldestFirst);
                for (ReceiveMsgListener listener : receiveListeners) {
                    listener.msgReceived(oldestFirst);
                }
            }
        });
    }

    /**
     * Builds the common request body {"other":{"id","source"}}, plus "shop" when shopParams
     * returns one. Callers add their own keys to the returned object.
     */
    JSONObject otherJson(String otherId, int otherSource) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject other = new JSONObject();
        other.put("id", otherId);
        other.put("source", otherSource);
        body.put("other", other);
        ShopParams shop = shopParams();
        if (shop != null) {
            body.put("shop", shop.toJson());
        }
        return body;
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped. The server's
     * order is kept. Each message goes through store.adopt so its local id can be resolved later.
     */
    List<Message> parseMessages(JSONArray array) {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                messages.add(store.adopt(Message.fromJson(json, client.getUserId(), client.getSource())));
            }
        }
        return messages;
    }

    @Override
    public void regReceiveMsgListener(ReceiveMsgListener listener) {
        // contains compares with equals, so an equal listener is not added twice; null is ignored.
        if (listener != null && !receiveListeners.contains(listener)) {
            receiveListeners.add(listener);
        }
    }

    @Override
    public void unregReceiveMsgListener(ReceiveMsgListener listener) {
        receiveListeners.remove(listener);
    }

    @Override
    public void addGlobalSendMsgListener(SendIMMsgListener listener) {
        if (listener != null && !sendListeners.contains(listener)) {
            sendListeners.add(listener);
        }
    }

    @Override
    public void removeGlobalSendMsgListener(SendIMMsgListener listener) {
        sendListeners.remove(listener);
    }

    @Override
    public void addGlobalInsertMsgListener(InsertLocalMessageCb listener) {
        if (listener != null && !insertListeners.contains(listener)) {
            insertListeners.add(listener);
        }
    }

    @Override
    public void removeGlobalInsertMsgListener(InsertLocalMessageCb listener) {
        insertListeners.remove(listener);
    }

    @Override
    public void addGlobalDeleteMsgListener(DeleteMsgListener listener) {
        if (listener != null && !deleteListeners.contains(listener)) {
            deleteListeners.add(listener);
        }
    }

    @Override
    public void removeGlobalDeleteMsgListener(DeleteMsgListener listener) {
        deleteListeners.remove(listener);
    }

    @Override
    public ConcurrentHashMap<String, Message> getSendingMessageMap() {
        // Returns the live map, not a copy, so changes made by callers alter the send bookkeeping.
        return sendingMessageMap;
    }

    @Override
    public Message sendIMMsg(int talkType, IMMessage content, String refer, Message.MessageUserInfo receiver,
                             Message.AtInfo[] atInfos, final SendIMMsgListener listener) {
        // Missing content or an empty receiver id makes the method return null without any
        // listener call.
        if (content == null || receiver == null || TextUtils.isEmpty(receiver.mUserId)) {
            GLog.e(TAG, "sendIMMsg: 消息内容或接收方为空");
            return null;
        }
        final Message message = new Message();
        // The sender is always the logged-in user from the attached client.
        message.mSenderInfo = Message.MessageUserInfo.createLoginUserInfo(client);
        message.mReceiverInfo = receiver;
        message.mTalkType = talkType;
        message.setRefer(refer);
        message.atInfoArray = atInfos;
        message.mShopParams = shopParams();
        // This random UUID is the key for this message in sendingMessageMap, stoppedUuids and
        // compressedUuids.
        message.mUUID = UUID.randomUUID().toString();
        message.isSentBySelf = true;
        // Local clock time. A successful send replaces it with the server's "time" when the
        // response contains one.
        message.mMsgUpdateTime = System.currentTimeMillis();
        message.setMsgContent(content);
        message.setMsgSendStatus(Message.SEND_STATUS_SENDING);
        // Stored as pending before listeners run. History queries can then merge it, and
        // updateMessage and delete treat it as local-only until confirm.
        store.addPending(message);
        sendingMessageMap.put(message.mUUID, message);
        // onAfterSaveMessage fires on the caller's thread before the send task is queued, so the
        // message can be shown as sending right away.
        notifySaved(message, listener);
        // One worker thread keeps the order of sends. The method returns the message without
        // waiting for the result.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(message, listener);
            }
        });
        return message;
    }

    @Override
    public void resendIMMsg(final Message message, final SendIMMsgListener listener) {
        // Only self-sent messages that are still pending and not already sending qualify. A
        // confirmed or in-flight message is ignored, and no callback is made.
        if (message == null || !message.isSentBySelf || !store.isPending(message)
                || message.getSendStatus() == Message.SEND_STATUS_SENDING) {
            return;
        }
        message.setMsgSendStatus(Message.SEND_STATUS_SENDING);
        // Drops any earlier stop request so the new attempt is not cancelled at once.
        stoppedUuids.remove(message.mUUID);
        // A resend does not call notifySaved, so listeners get only onSendMessageResult for it.
        sendingMessageMap.put(message.mUUID, message);
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(message, listener);
            }
        });
    }

    @Override
    public void resumeSendingMessage(Message message, SendIMMsgListener listener) {
        resendIMMsg(message, listener);
    }

    @Override
    public void stopSendingMessage(Message message) {
        // Has an effect only while the message is sending. The stop takes hold at the next upload
        // progress report or just before posting; a message already posted is not affected.
        if (message != null && message.isMsgSending()) {
            stoppedUuids.add(message.mUUID);
        }
    }

    /**
     * 上传附件（可能有多个文件，依次上传）后把消息发给服务端。
     */
    private void deliver(final Message message, SendIMMsgListener listener) {
        // Runs only on sendExecutor, so its blocking calls hold back every send queued after it.
        IMMessage content = message.getMsgContent();
        if (content instanceof IMVideoMsg) {
            // Compression can block this thread for up to ten minutes.
            compressVideo(message, (IMVideoMsg) content);
        }
        if (content instanceof WithAttachment) {
            final WithAttachment attachment = (WithAttachment) content;
            String path;
            // Loops until getLocalPathToUpload returns null. Each onUploaded(url) has to move it
            // to the next file, or the same file would be uploaded again.
            while ((path = attachment.getLocalPathToUpload()) != null) {
                try {
                    String url = engine().upload(new File(path), new ClientInternal.UploadProgress() {
                        @Override
                        public void onProgress(float progress) {
                            // Throwing here is how a stop request interrupts a running upload. If
                            // it propagates out of upload, the catch below reports it as an upload
                            // failure.
                            if (stoppedUuids.contains(message.mUUID)) {
                                throw new IllegalStateException("stopped");
                            }
                            attachment.setSendProgress(progress);
                            WithAttachment.UploadListener uploadListener = attachment.getUploadListener();
                            if (uploadListener != null) {
                                uploadListener.onUploading(message, progress);
                            }
                        }
                    });
                    attachment.onUploaded(url);
                } catch (IOException | IllegalStateException e) {
                    GLog.e(TAG, "upload failed: " + e.getMessage());
                    finishSend(message, Gmacs.Error.ERROR_UPLOAD.getErrorCode(), Gmacs.Error.ERROR_UPLOAD.getErrorMessage(), listener);
                    return;
                }
            }
        }
        // Catches a stop that came after the last progress report, or for a message without
        // attachments.
        if (stoppedUuids.contains(message.mUUID)) {
            finishSend(message, Gmacs.Error.ERROR_UPLOAD.getErrorCode(), "发送已取消", listener);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("message", message.toJson(true));
        } catch (JSONException e) {
            finishSend(message, Gmacs.Error.ERROR_JSON_PARSE.getErrorCode(), Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage(), listener);
            return;
        }
        // A blocking request, which this send thread can wait on.
        ClientInternal.Result result = engine().request("/api/msg/send", body);
        if (result.ok()) {
            JSONObject data = result.object();
            // The server assigns msg_id. link_msg_id falls back to LINK_FIRST_MESSAGE, and time
            // keeps the local value when missing from the response.
            message.mMsgId = data.optLong("msg_id");
            message.mLinkMsgId = data.optLong("link_msg_id", Message.LINK_FIRST_MESSAGE);
            message.mMsgUpdateTime = data.optLong("time", message.mMsgUpdateTime);
            // confirm runs only on success, so a failed message stays pending and can be resent.
            store.confirm(message);
        }
        // Called for success and failure alike. A code of 0 marks the message SUCCESS; any other
        // code marks it FAILED.
        finishSend(message, result.code, result.msg, listener);
    }

    /**
     * 发送前用应用提供的压缩实现压缩视频（每条消息一次）；压缩失败时发送原文件。
     */
    private void compressVideo(Message message, final IMVideoMsg video) {
        // Skipped when there is no proxy, no local path, or a network path already set, or when
        // this UUID was compressed before. compressedUuids.add both tests and records the UUID.
        final MediaToolManager.VideoCompressProxy proxy = MediaToolManager.getVideoCompressProxy();
        final String path = video.getLocalValidPath();
        if (proxy == null || TextUtils.isEmpty(path) || !TextUtils.isEmpty(video.getNetworkPath())
                || !compressedUuids.add(message.mUUID)) {
            return;
        }
        // The proxy reports asynchronously, and the latch turns that into a blocking wait on the
        // send thread.
        final CountDownLatch latch = new CountDownLatch(1);
        proxy.startCompress(path, new MediaToolManager.VideoCompressListener() {
            @Override
            public void onSuccess(String compressedVideoPath) {
                if (!TextUtils.isEmpty(compressedVideoPath)) {
                    // An empty result path keeps the original file.
                    video.setLocalPath(compressedVideoPath);
                }
                latch.countDown();
            }

            @Override
            public void onError(int errorCode) {
                GLog.e(TAG, "video compress failed: " + errorCode);
                latch.countDown();
            }

            @Override
            public void onProgressChanged(int progress) {
            }
        });
        try {
            // Once ten minutes pass, sending goes on with whatever local path the video has at
            // that moment.
            latch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A listener registered globally and also passed to the call is skipped in the first step, so
     * it hears each result once. The per-call listener is notified before the global ones.
     */
    private void finishSend(Message message, int code, String errorMessage, SendIMMsgListener listener) {
        message.setMsgSendStatus(code == 0 ? Message.SEND_STATUS_SUCCESS : Message.SEND_STATUS_FAILED);
        sendingMessageMap.remove(message.mUUID);
        stoppedUuids.remove(message.mUUID);
        if (listener != null && !sendListeners.contains(listener)) {
            listener.onSendMessageResult(message, code, errorMessage);
        }
        for (SendIMMsgListener each : sendListeners) {
            each.onSendMessageResult(message, code, errorMessage);
        }
    }

    /**
     * Uses the same once-per-listener rule as finishSend. Saving cannot fail here, so the code is
     * always 0.
     */
    private void notifySaved(Message message, SendIMMsgListener listener) {
        if (listener != null && !sendListeners.contains(listener)) {
            listener.onAfterSaveMessage(message, 0, "");
        }
        for (SendIMMsgListener each : sendListeners) {
            each.onAfterSaveMessage(message, 0, "");
        }
    }

    @Override
    public void getHistoryAsync(final String otherId, final int otherSource, final long beginLocalId, final int count,
                                final GetHistoryMsgCb callback) {
        // A beginLocalId of zero or less means the newest page. A positive id missing from the
        // store fails with ERROR_PARAMS and no request is made.
        final Message begin = beginLocalId > 0 ? store.get(beginLocalId) : null;
        if (beginLocalId > 0 && begin == null) {
            callBackHistory(callback, Gmacs.Error.ERROR_PARAMS.getErrorCode(), "消息不存在", null);
            return;
        }
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put("count", count);
            // Example: a pending begin carrying msgId 50 sends before_msg_id 51, so server message
            // 50 comes back.
            if (begin != null) {
                // A pending message sorts at the last known msgId, so that message itself is still
                // older than it and must be included.
                body.put("before_msg_id", store.isPending(begin) ? begin.mMsgId + 1 : begin.mMsgId);
            }
        } catch (JSONException e) {
            callBackHistory(callback, Gmacs.Error.ERROR_JSON_PARSE.getErrorCode(), e.getMessage(), null);
            return;
        }
        engine().requestAsync("/api/msg/history", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (!result.ok()) {
                    callBackHistory(callback, result.code, result.msg, null);
                    return;
                }
                // Adopted server messages, before the pending ones are added.
                List<Message> messages = parseMessages(result.array());
                String key = MessageStore.talkKey(otherId, otherSource);
                // Pending messages newer than begin belong to later pages, so begin's msgId is the
                // upper bound. With no begin there is no bound.
                long upper = begin == null ? Long.MAX_VALUE : begin.mMsgId;
                // A full page stops at its oldest msgId, the last element since the page is newest
                // first, which leaves older pending messages for the next page. A short page
                // reaches the start of the talk, so all older pending messages join. Example:
                // count 20 with ids 100 down to 81 gives lower 81.
                long lower = messages.size() >= count && !messages.isEmpty() ? messages.get(messages.size() - 1).mMsgId : Long.MIN_VALUE;
                for (Message pending : store.pendingBetween(key, lower, upper)) {
                    // begin itself is excluded. Pending messages that share begin's msgId count as
                    // older only when their local id is smaller. Example: begin has local id 7 and
                    // msgId 50; pending local 5 with msgId 50 is added, while local 9 with msgId
                    // 50 is not.
                    if (pending != begin && (begin == null || pending.mLocalId < begin.mLocalId || pending.mMsgId < begin.mMsgId)) {
                        messages.add(pending);
                    }
                }
                // Sorted again because pending messages were appended after the server page.
                MessageStore.sortNewestFirst(messages);
                callBackHistory(callback, 0, "", messages);
            }
        });
    }

    @Override
    public void getHistoryAfterAsync(final String otherId, final int otherSource, long beginLocalId, final int count,
                                     final GetHistoryMsgCb callback) {
        // Unlike getHistoryAsync, this has no newest-page case: beginLocalId must exist in the
        // store.
        final Message begin = store.get(beginLocalId);
        if (begin == null) {
            callBackHistory(callback, Gmacs.Error.ERROR_PARAMS.getErrorCode(), "消息不存在", null);
            return;
        }
        fetchAfter(otherId, otherSource, begin.mMsgId, false, count, begin, callback);
    }

    @Override
    public void getMessagesAfterMessageIdAsync(String otherId, int otherSource, long msgId, int count, GetHistoryMsgCb callback) {
        // Inclusive, with no begin message, so every pending message after msgId can join a short
        // page.
        fetchAfter(otherId, otherSource, msgId, true, count, null, callback);
    }

    private void fetchAfter(final String otherId, final int otherSource, final long msgId, boolean inclusive, final int count,
                            final Message begin, final GetHistoryMsgCb callback) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            // The server treats after_msg_id as exclusive. Inclusive mode subtracts one: msgId 100
            // sends 99, so message 100 comes back.
            body.put("after_msg_id", inclusive ? msgId - 1 : msgId);
            body.put("count", count);
        } catch (JSONException e) {
            callBackHistory(callback, Gmacs.Error.ERROR_JSON_PARSE.getErrorCode(), e.getMessage(), null);
            return;
        }
        engine().requestAsync("/api/msg/after", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (!result.ok()) {
                    callBackHistory(callback, result.code, result.msg, null);
                    return;
                }
                List<Message> messages = parseMessages(result.array());
                // Pending messages sort after everything the server has, so they only join a page
                // that reaches the newest message.
                if (messages.size() < count) {
                    for (Message pending : store.pendingBetween(MessageStore.talkKey(otherId, otherSource), msgId, Long.MAX_VALUE)) {
                        // With a begin message, only pending messages created after it (larger
                        // local id) are added, and begin itself is left out.
                        if (pending != begin && (begin == null || pending.mLocalId > begin.mLocalId)) {
                            messages.add(pending);
                        }
                    }
                }
                MessageStore.sortNewestFirst(messages);
                callBackHistory(callback, 0, "", messages);
            }
        });
    }

    /**
     * A null callback is ignored, so every history method accepts one.
     */
    private void callBackHistory(GetHistoryMsgCb callback, int code, String msg, List<Message> messages) {
        if (callback != null) {
            callback.done(code, msg, messages);
        }
    }

    @Override
    public void getMessagesAsync(String otherId, int otherSource, final long[] localIds, final GetHistoryMsgCb callback) {
        // Posted to the engine's executor, so the callback is asynchronous even though it reads
        // only the local store.
        engine().execute(new Runnable() {
            @Override
            public void run() {
                List<Message> messages = new ArrayList<>();
                if (localIds != null) {
                    for (long localId : localIds) {
                        Message message = store.get(localId);
                        if (message != null && !message.isDeleted) {
                            messages.add(message);
                        }
                    }
                }
                MessageStore.sortNewestFirst(messages);
                callBackHistory(callback, 0, "", messages);
            }
        });
    }

    @Override
    public void getMessagesByShowTypeForSingleTalk(String otherId, int otherSource, String[] showTypes, long beginLocalId, int count,
                                                   final GetMsgsWithTypeCb callback) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            // A null showTypes is sent as an empty array.
            body.put("show_types", new JSONArray(showTypes == null ? new String[0] : showTypes));
            body.put("count", count);
            // An unknown or non-positive beginLocalId quietly means the newest page, unlike
            // getHistoryAsync, which fails on an unknown id.
            Message begin = beginLocalId > 0 ? store.get(beginLocalId) : null;
            if (begin != null) {
                body.put("before_msg_id", begin.mMsgId);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.done(Gmacs.Error.ERROR_JSON_PARSE.getErrorCode(), e.getMessage(), new ArrayList<Message>());
            }
            return;
        }
        engine().requestAsync("/api/msg/by_type", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback == null) {
                    return;
                }
                if (!result.ok()) {
                    callback.done(result.code, result.msg, new ArrayList<Message>());
                    return;
                }
                // Here the messages sit under "messages" in the response object, not in a
                // top-level array as in history results.
                callback.done(0, "", parseMessages(result.object().optJSONArray("messages")));
            }
        });
    }

    @Override
    public void getMessagesByShowTypeForTalks(final List<TalkOtherPair> talks, final String[] showTypes, final int count,
                                              final GetTalksWithTypeCb callback) {
        engine().execute(new Runnable() {
            @Override
            public void run() {
                List<SearchedTalk> result = new ArrayList<>();
                // A null talks list gives an empty result with code 0.
                for (TalkOtherPair pair : talks == null ? Collections.<TalkOtherPair>emptyList() : talks) {
                    try {
                        JSONObject body = otherJson(pair.getOtherId(), pair.getOtherSource());
                        // The pair's own shop params replace any shop data that otherJson added.
                        if (pair.getShopParams() != null) {
                            body.put("shop", pair.getShopParams().toJson());
                        }
                        body.put("show_types", new JSONArray(showTypes == null ? new String[0] : showTypes));
                        body.put("count", count);
                        // One blocking request per talk, made in list order on the engine thread.
                        ClientInternal.Result response = engine().request("/api/msg/by_type", body);
                        // The first failed talk stops the loop. The callback gets that error
                        // together with the talks collected so far.
                        if (!response.ok()) {
                            if (callback != null) {
                                callback.done(response.code, response.msg, result);
                            }
                            return;
                        }
                        JSONObject data = response.object();
                        List<Message> messages = parseMessages(data.optJSONArray("messages"));
                        Talk talk = Talk.fromJson(data.optJSONObject("talk"), client.getUserId(), client.getSource());
                        // The talk returned alongside the messages is cached in the store as well.
                        store.adoptTalk(talk);
                        result.add(new SearchedTalk(talk, new ArrayList<>(messages), data.optInt("total")));
                    } catch (JSONException e) {
                        // A JSON error skips only this talk; the loop goes on and the final code
                        // is still 0.
                        GLog.e(TAG, "getMessagesByShowTypeForTalks: " + e.getMessage());
                    }
                }
                if (callback != null) {
                    callback.done(0, "", result);
                }
            }
        });
    }

    @Override
    public void insertTempMessage(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                                  IMMessage content, InsertLocalMessageCb callback) {
        // Temp messages are marked read, kept only locally, never added to recent talks, and not
        // reported to global insert listeners.
        insert(talkType, sender, receiver, refer, content, true, false, false, 0, 0, false, callback);
    }

    @Override
    public void insertLocalMessage(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                                   IMMessage content, boolean isRead, boolean needSave, boolean needRecent,
                                   InsertLocalMessageCb callback) {
        // cmdId 0 means no command id, and createTime 0 falls back to the current time.
        insert(talkType, sender, receiver, refer, content, isRead, needSave, needRecent, 0, 0, true, callback);
    }

    @Override
    public void insertLocalMessageAdvanced(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                                           IMMessage content, boolean isRead, boolean needSave, boolean needRecent,
                                           long cmdId, long createTime, InsertLocalMessageCb callback) {
        insert(talkType, sender, receiver, refer, content, isRead, needSave, needRecent, cmdId, createTime, true, callback);
    }

    /**
     * notifyGlobal 为 false 时（临时消息）只回调调用方；本地消息也通知全局的插入监听者。
     */
    private void insert(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                        IMMessage content, final boolean isRead, final boolean needSave, final boolean needRecent,
                        final long cmdId, long createTime, final boolean notifyGlobal, final InsertLocalMessageCb callback) {
        if (content == null || sender == null || receiver == null) {
            // Missing arguments are reported synchronously on the caller's thread with a null
            // message; global listeners are not told.
            notifyInserted(callback, Gmacs.Error.ERROR_PARAMS.getErrorCode(), Gmacs.Error.ERROR_PARAMS.getErrorMessage(), null, false);
            return;
        }
        final Message message = new Message();
        message.mSenderInfo = sender;
        message.mReceiverInfo = receiver;
        message.mTalkType = talkType;
        message.setRefer(refer);
        message.mShopParams = shopParams();
        message.mUUID = UUID.randomUUID().toString();
        // A message counts as sent by self when the given sender is the logged-in user.
        message.isSentBySelf = client.isSelf(sender.mUserId, sender.mUserSource);
        message.mMsgUpdateTime = createTime > 0 ? createTime : System.currentTimeMillis();
        message.setMsgContent(content);
        message.setReadStatus(isRead ? 1 : 0);
        // An unsaved message lives only as pending in the store. Its callback is posted to the
        // engine thread, so both paths report asynchronously.
        if (!needSave) {
            store.addPending(message);
            engine().execute(new Runnable() {
                @Override
                public void run() {
                    notifyInserted(callback, 0, "", message, notifyGlobal);
                }
            });
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("message", message.toJson(false));
            body.put("read", isRead);
            body.put("recent", needRecent);
            // A cmd_id of 0 is sent when no command id was given.
            body.put("cmd_id", cmdId);
        } catch (JSONException e) {
            notifyInserted(callback, Gmacs.Error.ERROR_JSON_PARSE.getErrorCode(), e.getMessage(), null, false);
            return;
        }
        engine().requestAsync("/api/msg/insert_local", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (!result.ok()) {
                    notifyInserted(callback, result.code, result.msg, null, false);
                    return;
                }
                // The server's copy is adopted and reported, so callers receive a different
                // Message object from the one built above.
                Message saved = store.adopt(Message.fromJson(result.object(), client.getUserId(), client.getSource()));
                notifyInserted(callback, 0, "", saved, notifyGlobal);
            }
        });
    }

    private void notifyInserted(InsertLocalMessageCb callback, int code, String msg, Message message, boolean notifyGlobal) {
        // When notifyGlobal is set and the callback is also a global listener, it is left to the
        // loop below so it hears the result once. When notifyGlobal is false, the callback is
        // always called.
        if (callback != null && (!notifyGlobal || !insertListeners.contains(callback))) {
            callback.onInsertLocalMessage(code, msg, message);
        }
        // Global listeners are told only of successful inserts, because failures carry a null
        // message.
        if (message != null && notifyGlobal) {
            for (InsertLocalMessageCb listener : insertListeners) {
                listener.onInsertLocalMessage(code, msg, message);
            }
        }
    }

    @Override
    public void updateMessage(final Message message, final ClientManager.CallBack callBack) {
        if (message == null || message.getMsgContent() == null) {
            // A null message or content returns with no callback at all.
            return;
        }
        // A pending message exists only locally, so success is reported without a request.
        if (store.isPending(message)) {
            if (callBack != null) {
                callBack.done(0, "");
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("msg_id", message.mMsgId);
            body.put("content", message.getMsgContent().toContentJson(true));
        } catch (JSONException e) {
            // Here, as in the other request builders, a JSON error returns without calling the
            // callback.
            return;
        }
        engine().requestAsync("/api/msg/update", body, callbackAdapter(callBack));
    }

    @Override
    public void updatePlayStatusByLocalIdAsync(String otherId, int otherSource, long localId, int playStatus,
                                               ClientManager.CallBack callBack) {
        Message message = store.get(localId);
        if (message == null) {
            if (callBack != null) {
                callBack.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), "消息不存在");
            }
            return;
        }
        // The status is set on the cached message before any request and is not rolled back if the
        // server call fails.
        message.setMsgPlayStatus(playStatus);
        if (store.isPending(message)) {
            if (callBack != null) {
                callBack.done(0, "");
            }
            return;
        }
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put("msg_id", message.mMsgId);
            body.put("play_status", playStatus);
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/msg/play_status", body, callbackAdapter(callBack));
    }

    @Override
    public void deleteMsgByLocalIdAsync(final String otherId, final int otherSource, final long localId, final DeleteMsgListener listener) {
        final Message message = store.get(localId);
        if (message == null) {
            notifyDeleted(listener, Gmacs.Error.ERROR_PARAMS.getErrorCode(), "消息不存在", otherId, otherSource, localId);
            return;
        }
        if (store.isPending(message)) {
            // A pending message is removed locally only. Listeners are then told on the engine
            // thread with code 0.
            store.remove(message);
            message.isDeleted = true;
            engine().execute(new Runnable() {
                @Override
                public void run() {
                    notifyDeleted(listener, 0, "", otherId, otherSource, localId);
                }
            });
            return;
        }
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put("msg_id", message.mMsgId);
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/msg/delete", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                // Only a successful server delete marks the message deleted and drops it from the
                // store. Listeners get the server's code either way.
                if (result.ok()) {
                    message.isDeleted = true;
                    store.remove(message);
                }
                notifyDeleted(listener, result.code, result.msg, otherId, otherSource, localId);
            }
        });
    }

    private void notifyDeleted(DeleteMsgListener listener, int code, String msg, String otherId, int otherSource, long localId) {
        // Same once-per-listener rule as finishSend, applied to delete notifications.
        if (listener != null && !deleteListeners.contains(listener)) {
            listener.onAfterDeleteMessage(code, msg, otherId, otherSource, localId);
        }
        for (DeleteMsgListener each : deleteListeners) {
            each.onAfterDeleteMessage(code, msg, otherId, otherSource, localId);
        }
    }

    @Override
    public void undoByMsgIdAsync(String otherId, int otherSource, long localId, ClientManager.CallBack callBack) {
        Message message = store.get(localId);
        // Only confirmed, self-sent messages have a server msg id to recall; anything else fails
        // with ERROR_PARAMS.
        if (message == null || store.isPending(message) || !message.isSentBySelf) {
            if (callBack != null) {
                callBack.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), "只能撤回自己已发出的消息");
            }
            return;
        }
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put("msg_id", message.mMsgId);
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/msg/recall", body, callbackAdapter(callBack));
    }

    @Override
    public void searchForMessage(String otherId, int otherSource, String keyword, int limit, final ClientManager.SearchForMessageCb callback) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put("keyword", keyword);
            body.put("limit", limit);
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/search/messages", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback == null) {
                    return;
                }
                if (!result.ok()) {
                    callback.done(result.code, result.msg, new long[0]);
                    return;
                }
                // parseMessages adopts the results, so every returned local id resolves through
                // store.get and getMessagesAsync.
                List<Message> messages = parseMessages(result.array());
                long[] localIds = new long[messages.size()];
                for (int i = 0; i < localIds.length; i++) {
                    localIds[i] = messages.get(i).mLocalId;
                }
                callback.done(0, "", localIds);
            }
        });
    }

    @Override
    public void collectMessage(List<Message> messages, Pair other, ClientManager.CallBack callBack) {
        if (messages == null || messages.isEmpty()) {
            if (callBack != null) {
                callBack.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), "没有要收藏的消息");
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            if (other != null) {
                body.put("other", other.toJson());
            }
            // The type is sent as the enum ordinal, so reordering CollectionType changes the value
            // the server receives.
            body.put("type", collectionTypeOf(messages).ordinal());
            JSONArray items = new JSONArray();
            for (Message message : messages) {
                JSONObject item = new JSONObject();
                // Content is sent as a JSON string, and a missing content becomes an empty string.
                item.put("content", message.getMsgContent() == null ? "" : message.getMsgContent().toContentJson(true).toString());
                // The message id and time are sent as strings, while the sources stay numbers.
                item.put("msg_id", String.valueOf(message.mMsgId));
                item.put("create_time", String.valueOf(message.mMsgUpdateTime));
                item.put("to_source", message.mReceiverInfo == null ? 0 : message.mReceiverInfo.mUserSource);
                item.put("sender_id", message.mSenderInfo == null ? "" : message.mSenderInfo.mUserId);
                item.put("sender_source", message.mSenderInfo == null ? 0 : message.mSenderInfo.mUserSource);
                items.put(item);
            }
            body.put("msgs", items);
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/collection/add", body, callbackAdapter(callBack));
    }

    /**
     * 多条为聊天记录；单条按内容类型。
     */
    static Gmacs.CollectionType collectionTypeOf(List<Message> messages) {
        // Expects a non-empty list; an empty one would fail at get(0). Example: one image message
        // gives IMAGE; a null content, or a show type not listed, gives LINK.
        if (messages.size() > 1) {
            return Gmacs.CollectionType.COLLECTION_TYPE_CHAT;
        }
        IMMessage content = messages.get(0).getMsgContent();
        String showType = content == null ? "" : content.getShowType();
        switch (showType) {
            case "image":
                return Gmacs.CollectionType.COLLECTION_TYPE_IMAGE;
            case "audio":
                return Gmacs.CollectionType.COLLECTION_TYPE_AUDIO;
            case "video":
                return Gmacs.CollectionType.COLLECTION_TYPE_VIDEO;
            case "file":
                return Gmacs.CollectionType.COLLECTION_TYPE_FILE;
            case "text":
                return Gmacs.CollectionType.COLLECTION_TYPE_TEXT;
            default:
                return Gmacs.CollectionType.COLLECTION_TYPE_LINK;
        }
    }

    @Override
    public void getCollection(String lastCollectId, int count, Gmacs.CollectionType type, final CollectionCallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            // A null lastCollectId is sent as "" to start from the beginning, and a null type as
            // -1 to ask for every type.
            body.put("last_collect_id", lastCollectId == null ? "" : lastCollectId);
            body.put("count", count);
            body.put("type", type == null ? -1 : type.ordinal());
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/collection/list", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callBack == null) {
                    return;
                }
                // Sizes and is_end are read even on failure, where is_end defaults to true and the
                // collection list passed on is null.
                JSONObject data = result.object();
                List<Collection> collections = new ArrayList<>();
                JSONArray items = data.optJSONArray("collections");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        collections.add(Collection.fromJson(item));
                    }
                }
                callBack.onCollectionCallBack(result.code, result.msg, data.optBoolean("is_end", true),
                        data.optLong("remain_size"), data.optLong("total_size"), result.ok() ? collections : null);
            }
        });
    }

    @Override
    public void deleteCollection(List<String> collectIds, final CollectionCallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            body.put("collect_ids", new JSONArray(collectIds == null ? new ArrayList<String>() : collectIds));
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/collection/delete", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callBack != null) {
                    JSONObject data = result.object();
                    // Deletion always reports isEnd true and an empty list; only the size figures
                    // come from the response.
                    callBack.onCollectionCallBack(result.code, result.msg, true, data.optLong("remain_size"),
                            data.optLong("total_size"), new ArrayList<Collection>());
                }
            }
        });
    }

    @Override
    public void getForwardMsgs(long forwardMsgId, String senderId, int senderSource, String receiverId, int receiverSource,
                               List<String> msgIds, HashMap<String, String> senderReceiverMap, final GetForwardMsgsCb callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("forward_msg_id", forwardMsgId);
            body.put("msg_ids", new JSONArray(msgIds == null ? new ArrayList<String>() : msgIds));
        } catch (JSONException e) {
            return;
        }
        engine().requestAsync("/api/msg/forwarded", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback == null) {
                    return;
                }
                List<BatchForwardMsgItem> items = new ArrayList<>();
                JSONArray array = result.array();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    BatchForwardMsgItem item = new BatchForwardMsgItem();
                    // Each forwarded message is parsed against the current user but not passed
                    // through store.adopt, so it gets no entry in the store, unlike history
                    // results.
                    item.message = Message.fromJson(json.optJSONObject("message"), client.getUserId(), client.getSource());
                    item.sender_name = json.optString("sender_name");
                    item.avatar = json.optString("sender_avatar");
                    items.add(item);
                }
                // The server's code and message are passed through, along with the items parsed
                // from the response.
                callback.done(result.code, result.msg, items);
            }
        });
    }

    /**
     * Turns a ClientInternal result into a ClientManager.CallBack call with the same code and
     * message; a null callBack is ignored.
     */
    static ClientInternal.ResultCallback callbackAdapter(final ClientManager.CallBack callBack) {
        return new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callBack != null) {
                    callBack.done(result.code, result.msg);
                }
            }
        };
    }

    /**
     * Called from the push handler for each pushed message and from handleHunterCommand for a
     * resynced page.
     */
    public interface ReceiveMsgListener {
        /**
         * 收到新消息（或替换已有消息的消息，见 Message.isReplaceMessage）。
         */
        void msgReceived(List<Message> messageList);
    }

    public interface SendIMMsgListener {
        /**
         * 消息已在本端保存，即将发送。
         */
        void onAfterSaveMessage(Message message, int errorCode, String errorMessage);

        /**
         * The message's send status is already SUCCESS (errorCode 0) or FAILED, and it has left
         * the sending map.
         */
        void onSendMessageResult(Message message, int errorCode, String errorMessage);
    }

    public interface InsertLocalMessageCb {
        void onInsertLocalMessage(int errorCode, String errorMessage, Message message);
    }

    public interface DeleteMsgListener {
        void onAfterDeleteMessage(int errorCode, String errorMessage, String otherId, int otherSource, long localId);
    }

    /**
     * Lists are newest first. On failure msgList is null.
     */
    public interface GetHistoryMsgCb {
        void done(int errorCode, String errorMessage, List<Message> msgList);
    }

    public interface GetMsgsWithTypeCb {
        void done(int errorCode, String errorMessage, List<Message> messages);
    }

    public interface GetTalksWithTypeCb {
        void done(int errorCode, String errorMessage, List<SearchedTalk> searchedTalks);
    }

    public interface CollectionCallBack {
        /**
         * collections is null when the listing request fails.
         */
        void onCollectionCallBack(int errCode, String errMsg, boolean isEnd, long remainSpaceSize, long totalSize, List<Collection> collections);
    }

    public interface GetForwardMsgsCb {
        void done(int errCode, String errorMsg, List<BatchForwardMsgItem> list);
    }
}
