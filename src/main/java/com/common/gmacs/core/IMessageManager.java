/*
 * Declares the client's message operations. Listeners are registered here, and messages can be
 * sent, resent or stopped. It also covers history paging, local inserts, edits, deletion, recall,
 * search, collections and merged-forward lookup. MessageManager implements it. Apart from
 * sendIMMsg, which returns the new message already marked as sending, results come back through
 * callbacks and not through return values. Each add or reg method has a remove or unreg
 * counterpart that takes the same listener object.
 */
package com.common.gmacs.core;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息的收发、历史、查询、删除、撤回与收藏。回调都在后台线程。
 * 历史类查询返回的列表新的在前。
 */
public interface IMessageManager {

    /**
     * In MessageManager a null listener, or one already registered, is ignored, so registering
     * twice does not deliver each message twice.
     */
    void regReceiveMsgListener(MessageManager.ReceiveMsgListener listener);

    void unregReceiveMsgListener(MessageManager.ReceiveMsgListener listener);

    /**
     * Global send listeners get onAfterSaveMessage and onSendMessageResult for every message sent
     * through this manager, in addition to the listener passed to each call.
     */
    void addGlobalSendMsgListener(MessageManager.SendIMMsgListener listener);

    void removeGlobalSendMsgListener(MessageManager.SendIMMsgListener listener);

    void addGlobalInsertMsgListener(MessageManager.InsertLocalMessageCb listener);

    void removeGlobalInsertMsgListener(MessageManager.InsertLocalMessageCb listener);

    void addGlobalDeleteMsgListener(MessageManager.DeleteMsgListener listener);

    void removeGlobalDeleteMsgListener(MessageManager.DeleteMsgListener listener);

    /**
     * 发送消息。先以发送中状态保存（onAfterSaveMessage），附件上传后发出，结果见 onSendMessageResult。
     */
    Message sendIMMsg(int talkType, IMMessage content, String refer, Message.MessageUserInfo receiver,
                      Message.AtInfo[] atInfos, MessageManager.SendIMMsgListener listener);

    /**
     * 重发发送失败（或被中止）的消息；其他状态的消息不处理。
     */
    void resendIMMsg(Message message, MessageManager.SendIMMsgListener listener);

    /**
     * MessageManager handles this exactly like resendIMMsg, so the same status checks apply.
     */
    void resumeSendingMessage(Message message, MessageManager.SendIMMsgListener listener);

    /**
     * 中止发送中的消息（附件上传中时），消息标为发送失败。
     */
    void stopSendingMessage(Message message);

    /**
     * 正在发送的消息，键为消息的 UUID。
     */
    ConcurrentHashMap<String, Message> getSendingMessageMap();

    /**
     * beginLocalId 之前（更早）的 count 条；beginLocalId 为 -1 时取最新的。
     */
    void getHistoryAsync(String otherId, int otherSource, long beginLocalId, int count, MessageManager.GetHistoryMsgCb callback);

    /**
     * beginLocalId 之后（更新）的 count 条（紧接其后的那些）。
     */
    void getHistoryAfterAsync(String otherId, int otherSource, long beginLocalId, int count, MessageManager.GetHistoryMsgCb callback);

    /**
     * msgId 本身及其之后的 count 条（含 msgId 那条）。
     */
    void getMessagesAfterMessageIdAsync(String otherId, int otherSource, long msgId, int count, MessageManager.GetHistoryMsgCb callback);

    /**
     * MessageManager answers from its local message store only, without a server request. It
     * leaves out unknown and deleted ids, so the list can be shorter than localIds.
     */
    void getMessagesAsync(String otherId, int otherSource, long[] localIds, MessageManager.GetHistoryMsgCb callback);

    /**
     * A beginLocalId of zero or less starts from the newest message; otherwise only messages
     * before that one are returned.
     */
    void getMessagesByShowTypeForSingleTalk(String otherId, int otherSource, String[] showTypes, long beginLocalId, int count,
                                            MessageManager.GetMsgsWithTypeCb callback);

    /**
     * Talks are queried one after another. On the first failure the callback gets that error code
     * together with the talks collected so far.
     */
    void getMessagesByShowTypeForTalks(List<TalkOtherPair> talks, String[] showTypes, int count, MessageManager.GetTalksWithTypeCb callback);

    /**
     * 插入只在本端显示的临时消息（不保存到服务端）。
     */
    void insertTempMessage(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                           IMMessage content, MessageManager.InsertLocalMessageCb callback);

    /**
     * 插入本地消息。isRead 为 false 时计入未读；needSave 为 true 时保存到服务端（只对自己可见）；
     * needRecent 为 true 时更新最近会话。
     */
    void insertLocalMessage(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                            IMMessage content, boolean isRead, boolean needSave, boolean needRecent,
                            MessageManager.InsertLocalMessageCb callback);

    /**
     * 同 insertLocalMessage，并指定命令 id（去重）与消息时间。
     */
    void insertLocalMessageAdvanced(int talkType, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String refer,
                                    IMMessage content, boolean isRead, boolean needSave, boolean needRecent,
                                    long cmdId, long createTime, MessageManager.InsertLocalMessageCb callback);

    /**
     * 把修改过内容的消息写回服务端（如卡片按钮状态）。
     */
    void updateMessage(Message message, ClientManager.CallBack callBack);

    /**
     * MessageManager sets the new status on the cached message first. For a message the server
     * does not have yet, the change stays local and is reported as success.
     */
    void updatePlayStatusByLocalIdAsync(String otherId, int otherSource, long localId, int playStatus, ClientManager.CallBack callBack);

    /**
     * Global delete listeners are told as well, with the same otherId, otherSource and localId the
     * caller passed.
     */
    void deleteMsgByLocalIdAsync(String otherId, int otherSource, long localId, MessageManager.DeleteMsgListener listener);

    /**
     * 撤回自己发出的消息，消息被替换为撤回提示。
     */
    void undoByMsgIdAsync(String otherId, int otherSource, long localId, ClientManager.CallBack callBack);

    /**
     * The callback receives local ids, not messages. The matching messages are adopted into the
     * local store, so getMessagesAsync can load them afterwards.
     */
    void searchForMessage(String otherId, int otherSource, String keyword, int limit, ClientManager.SearchForMessageCb callback);

    /**
     * With several messages the collection type is a chat record; with one message it follows the
     * content's show type.
     */
    void collectMessage(List<Message> messages, Pair other, ClientManager.CallBack callBack);

    /**
     * 收藏列表，lastCollectId 为空时从头取；type 为 null 时取全部类型。
     */
    void getCollection(String lastCollectId, int count, Gmacs.CollectionType type, MessageManager.CollectionCallBack callBack);

    /**
     * The callback gets an empty collection list and isEnd true; only the size figures come from
     * the server.
     */
    void deleteCollection(List<String> collectIds, MessageManager.CollectionCallBack callBack);

    /**
     * 合并转发卡片中的消息。
     */
    void getForwardMsgs(long forwardMsgId, String senderId, int senderSource, String receiverId, int receiverSource,
                        List<String> msgIds, HashMap<String, String> senderReceiverMap, MessageManager.GetForwardMsgsCb callback);
}
