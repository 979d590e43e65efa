/*
 * Models one chat message: envelope fields such as ids, time, talk type, sender and receiver,
 * status flags, @-mentions and shop parameters, plus a typed IMMessage content. parseMsgContent
 * picks the content class by looking up "show_type" in a fixed registry and instantiating it
 * reflectively. fromJson fills the envelope first and then attaches content through setMsgContent,
 * which points the content back at this message. getTalkOtherUserInfo, belongsTo and getRole work
 * out the conversation partner and the viewer's role. toJson writes the envelope and content back
 * out for sending.
 */
package com.common.gmacs.parse.message;

import android.text.TextUtils;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMAudioMsg;
import com.common.gmacs.msg.data.IMBatchForwardCardMsg;
import com.common.gmacs.msg.data.IMCallMsg;
import com.common.gmacs.msg.data.IMDefaultContactInfoMsg;
import com.common.gmacs.msg.data.IMEvaluationCard1Msg;
import com.common.gmacs.msg.data.IMEvaluationCard2Msg;
import com.common.gmacs.msg.data.IMFileMsg;
import com.common.gmacs.msg.data.IMGroupInviteCardMsg;
import com.common.gmacs.msg.data.IMGroupInviteNotificationMsg;
import com.common.gmacs.msg.data.IMGroupNotificationMsg;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMLocationMsg;
import com.common.gmacs.msg.data.IMModifyMsg;
import com.common.gmacs.msg.data.IMProvideCardContactInfoMsg;
import com.common.gmacs.msg.data.IMReqFriendMsg;
import com.common.gmacs.msg.data.IMShopCommonCard1Msg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.data.IMUniversalCard1Msg;
import com.common.gmacs.msg.data.IMUniversalCard2Msg;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;
import com.common.gmacs.msg.data.IMUniversalCard4Msg;
import com.common.gmacs.msg.data.IMUniversalCard5Msg;
import com.common.gmacs.msg.data.IMUniversalCard6Msg;
import com.common.gmacs.msg.data.IMUniversalCard7Msg;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.utils.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 一条消息。
 * 发送状态：0 未发送，1 发送中，2 发送失败，3 成功（收到的消息也是 3），6 界面插入的提醒。
 * 已读状态：0 未读，1 已读。播放状态（语音、通话）：0 未播放，1 已播放。
 * mLinkMsgId 是本会话中前一条消息的 id，会话第一条消息为 -3。
 */
public class Message {

    public static final int SEND_STATUS_UNSENT = 0;
    public static final int SEND_STATUS_SENDING = 1;
    public static final int SEND_STATUS_FAILED = 2;
    public static final int SEND_STATUS_SUCCESS = 3;
    /**
     * Used as the "link_msg_id" default in fromJson when the key is absent.
     */
    public static final long LINK_FIRST_MESSAGE = -3L;

    /**
     * Maps each "show_type" to its content class. It is filled once in the static block and
     * afterwards only read. Every class listed needs an accessible no-argument constructor,
     * because parseMsgContent creates it with newInstance. Supporting a new type takes one put
     * here; otherwise that type parses as the unsupported-message tip.
     */
    private static final Map<String, Class<? extends IMMessage>> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("text", IMTextMsg.class);
        CONTENT_TYPES.put("image", IMImageMsg.class);
        CONTENT_TYPES.put("audio", IMAudioMsg.class);
        CONTENT_TYPES.put("video", IMVideoMsg.class);
        CONTENT_TYPES.put("file", IMFileMsg.class);
        CONTENT_TYPES.put("location", IMLocationMsg.class);
        CONTENT_TYPES.put("call", IMCallMsg.class);
        CONTENT_TYPES.put("tip", IMTipMsg.class);
        CONTENT_TYPES.put("modify_msg", IMModifyMsg.class);
        CONTENT_TYPES.put("operation_tip", IMGroupNotificationMsg.class);
        CONTENT_TYPES.put("auth_tip", IMGroupInviteNotificationMsg.class);
        CONTENT_TYPES.put("invitee_agreement", IMGroupInviteCardMsg.class);
        CONTENT_TYPES.put("req_friend", IMReqFriendMsg.class);
        CONTENT_TYPES.put("universal_card1", IMUniversalCard1Msg.class);
        CONTENT_TYPES.put("universal_card2", IMUniversalCard2Msg.class);
        CONTENT_TYPES.put("universal_card3", IMUniversalCard3Msg.class);
        CONTENT_TYPES.put("universal_card4", IMUniversalCard4Msg.class);
        CONTENT_TYPES.put("universal_card5", IMUniversalCard5Msg.class);
        CONTENT_TYPES.put("universal_card6", IMUniversalCard6Msg.class);
        CONTENT_TYPES.put("universal_card7", IMUniversalCard7Msg.class);
        CONTENT_TYPES.put("shop_common_card", IMShopCommonCard1Msg.class);
        CONTENT_TYPES.put("standard_evaluate_card1", IMEvaluationCard1Msg.class);
        CONTENT_TYPES.put("standard_evaluate_card2", IMEvaluationCard2Msg.class);
        CONTENT_TYPES.put("default_contactinfo_card", IMDefaultContactInfoMsg.class);
        CONTENT_TYPES.put("provide_contactinfo_card", IMProvideCardContactInfoMsg.class);
        CONTENT_TYPES.put("msg_batch_forward_card", IMBatchForwardCardMsg.class);
    }

    public long mLocalId;
    public long mMsgId;
    public long mLinkMsgId;
    public long mMsgUpdateTime;
    public int mTalkType;
    public String mUUID = "";
    public MessageUserInfo mSenderInfo;
    public MessageUserInfo mReceiverInfo;
    public boolean isSentBySelf;
    /**
     * volatile so that a delete or status change made on one thread is seen by others without
     * locking.
     */
    public volatile boolean isDeleted;
    public AtInfo[] atInfoArray;
    public ShopParams mShopParams;

    private IMMessage msgContent;
    private String refer = "";
    /**
     * Defaults to success, so a message that is built without a status counts as sent or received.
     */
    private volatile int sendStatus = SEND_STATUS_SUCCESS;
    private int readStatus = 1;
    /**
     * fromJson replaces this default, using 1 for messages the local user sent and 0 for others
     * when the JSON lacks "play_status".
     */
    private int playStatus = 1;
    private boolean replaceMessage;

    public IMMessage getMsgContent() {
        return msgContent;
    }

    /**
     * Keeps a two-way link: the content's message field is set to this object. Passing null clears
     * the content without touching the old content's back-reference.
     */
    public void setMsgContent(IMMessage content) {
        this.msgContent = content;
        if (content != null) {
            content.message = this;
        }
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        // Null becomes "" so toJson always writes a string for "refer".
        this.refer = refer == null ? "" : refer;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setMsgSendStatus(int status) {
        this.sendStatus = status;
    }

    public boolean isMsgSendSuccess() {
        return sendStatus == SEND_STATUS_SUCCESS;
    }

    public boolean isMsgSendFailed() {
        return sendStatus == SEND_STATUS_FAILED;
    }

    public boolean isMsgSending() {
        return sendStatus == SEND_STATUS_SENDING;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getMsgPlayStatus() {
        return playStatus;
    }

    public void setMsgPlayStatus(int playStatus) {
        this.playStatus = playStatus;
    }

    /**
     * 服务端推来的替换（撤回、修改）消息，用同一 msgId 替换界面上已有的那条。
     */
    public boolean isReplaceMessage() {
        return replaceMessage;
    }

    public void setReplaceMessage(boolean replaceMessage) {
        this.replaceMessage = replaceMessage;
    }

    /**
     * 会话对方：群聊总是群（接收方）；单聊自己发的是接收方，否则是发送方。
     */
    public MessageUserInfo getTalkOtherUserInfo() {
        // Receiver wins for group talk or any receiver source of 10000 or more. For example, a
        // normal chat whose receiver source is 10000 returns the receiver even when isSentBySelf
        // is false. Otherwise the partner depends on who sent the message.
        if (mTalkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue()
                || (mReceiverInfo != null && mReceiverInfo.mUserSource >= 10000)) {
            return mReceiverInfo;
        }
        return isSentBySelf ? mReceiverInfo : mSenderInfo;
    }

    public boolean belongsTo(String otherId, int otherSource) {
        MessageUserInfo other = getTalkOtherUserInfo();
        // Both id and source must match. TextUtils.equals treats two nulls as equal. A null
        // partner, possible when the sender or receiver field is unset, gives false.
        return other != null && TextUtils.equals(other.mUserId, otherId) && other.mUserSource == otherSource;
    }

    public ShopParams getTalkShopParams() {
        return mShopParams;
    }

    /**
     * 店铺消息：带店铺 id 且店铺来源为 9999。
     */
    public boolean isShop() {
        // All three checks must pass. A message with shop params but an empty shop id, or a source
        // other than 9999, is not a shop message.
        return mShopParams != null && !TextUtils.isEmpty(mShopParams.getShopId()) && mShopParams.getShopSource() == 9999;
    }

    /**
     * 站在 selfId/selfSource 的角度看这条消息的身份，规则同 ChatVM.getRole：
     * 非店铺消息为 OTHER_ROLE；会话对方就是店铺时自己是客服（SHOP_KH_ROLE），否则是咨询者（SHOP_KF_ROLE）。
     */
    public int getRole(String selfId, int selfSource) {
        // Non-shop messages return early, so mShopParams is known to be non-null further down.
        if (!isShop()) {
            return Gmacs.RoleType.OTHER_ROLE.getRoleType();
        }
        MessageUserInfo other;
        // "Self" is decided from the arguments on each call, not from isSentBySelf. If the sender
        // matches selfId and selfSource, the partner is the receiver; otherwise it is the sender.
        if (mSenderInfo != null && TextUtils.equals(mSenderInfo.mUserId, selfId) && mSenderInfo.mUserSource == selfSource) {
            other = mReceiverInfo;
        } else {
            other = mSenderInfo;
        }
        // If the partner's id and source equal the shop's, the result is SHOP_KH_ROLE; any other
        // partner, including null, gives SHOP_KF_ROLE.
        if (other != null && TextUtils.equals(other.mUserId, mShopParams.getShopId()) && other.mUserSource == mShopParams.getShopSource()) {
            return Gmacs.RoleType.SHOP_KH_ROLE.getRoleType();
        }
        return Gmacs.RoleType.SHOP_KF_ROLE.getRoleType();
    }

    /**
     * 按 show_type 解析内容 JSON；未知类型解析成一条说明不支持的提示，JSON 非法时返回 null。
     */
    public static IMMessage parseMsgContent(String contentJson) {
        // Empty or null input returns null without logging. Invalid JSON is logged under the tag
        // "Message" and also returns null.
        if (TextUtils.isEmpty(contentJson)) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(contentJson);
        } catch (JSONException e) {
            GLog.e("Message", "parseMsgContent: invalid json " + e.getMessage());
            return null;
        }
        return parseMsgContent(json);
    }

    /**
     * json must not be null. An unknown or missing "show_type" still yields non-null content, a
     * fixed tip. Only a reflective construction failure returns null.
     */
    public static IMMessage parseMsgContent(JSONObject json) {
        String showType = json.optString("show_type");
        Class<? extends IMMessage> type = CONTENT_TYPES.get(showType);
        IMMessage content;
        if (type == null) {
            content = new IMTipMsg("当前版本不支持此消息，请升级后查看");
        } else {
            try {
                // This needs the no-argument constructor noted at CONTENT_TYPES. If it fails, the
                // method returns null instead of the fallback tip.
                content = type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                return null;
            }
            content.decode(json);
        }
        // These run after decode, so "extra" and "is_ai" from the outer JSON overwrite anything
        // decode set on the same fields. They apply to the fallback tip too.
        content.extra = json.optString("extra");
        content.isAIMsg = json.optBoolean("is_ai");
        return content;
    }

    /**
     * 解析服务端的消息 JSON；isSentBySelf 按 selfId/selfSource 判断。localId 由调用方分配。
     */
    public static Message fromJson(JSONObject json, String selfId, int selfSource) {
        Message message = new Message();
        message.mMsgId = json.optLong("msg_id");
        // An absent "link_msg_id" gives LINK_FIRST_MESSAGE (-3), the value for a conversation's
        // first message.
        message.mLinkMsgId = json.optLong("link_msg_id", LINK_FIRST_MESSAGE);
        message.mMsgUpdateTime = json.optLong("time");
        message.mTalkType = json.optInt("talk_type", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
        message.mUUID = json.optString("uuid");
        message.mSenderInfo = MessageUserInfo.fromJson(json.optJSONObject("sender"));
        message.mReceiverInfo = MessageUserInfo.fromJson(json.optJSONObject("receiver"));
        // mSenderInfo cannot be null here, because MessageUserInfo.fromJson always returns an
        // object. Both id and source must match for the message to count as self-sent.
        message.isSentBySelf = TextUtils.equals(message.mSenderInfo.mUserId, selfId) && message.mSenderInfo.mUserSource == selfSource;
        message.refer = json.optString("refer");
        message.readStatus = json.optInt("read_status", 1);
        // The default depends on isSentBySelf, which is why that is computed first. An incoming
        // message without "play_status" gets 0 (not played), while an outgoing one gets 1.
        message.playStatus = json.optInt("play_status", message.isSentBySelf ? 1 : 0);
        message.replaceMessage = json.optBoolean("replace");
        message.mShopParams = ShopParams.fromJson(json.optJSONObject("shop"));
        JSONArray at = json.optJSONArray("at");
        // An empty "at" array leaves atInfoArray null rather than zero-length. Non-object elements
        // become AtInfo entries with default values, not nulls.
        if (at != null && at.length() > 0) {
            message.atInfoArray = new AtInfo[at.length()];
            for (int i = 0; i < at.length(); i++) {
                message.atInfoArray[i] = AtInfo.fromJson(at.optJSONObject(i));
            }
        }
        JSONObject content = json.optJSONObject("content");
        // A missing "content" object becomes an empty tip. parseMsgContent can still return null,
        // which setMsgContent accepts.
        message.setMsgContent(content == null ? new IMTipMsg("") : parseMsgContent(content));
        return message;
    }

    /**
     * 发给服务端的 JSON；内容用 encodeForSending。
     */
    public JSONObject toJson(boolean forSending) {
        JSONObject json = new JSONObject();
        try {
            // Only these envelope fields are written. mLocalId, mLinkMsgId, the send, read and
            // play statuses and the replace flag are not part of the output.
            json.put("msg_id", mMsgId);
            json.put("time", mMsgUpdateTime);
            json.put("talk_type", mTalkType);
            json.put("uuid", mUUID);
            // A missing sender or receiver is written as an empty object so the keys are always
            // present.
            json.put("sender", mSenderInfo == null ? new JSONObject() : mSenderInfo.toJson());
            json.put("receiver", mReceiverInfo == null ? new JSONObject() : mReceiverInfo.toJson());
            json.put("refer", refer);
            if (mShopParams != null) {
                json.put("shop", mShopParams.toJson());
            }
            if (atInfoArray != null) {
                JSONArray at = new JSONArray();
                for (AtInfo info : atInfoArray) {
                    // Null entries in atInfoArray are skipped, so the written array can be shorter
                    // than the field.
                    if (info != null) {
                        at.put(info.toJson());
                    }
                }
                json.put("at", at);
            }
            if (msgContent != null) {
                // forSending is passed through to the content's toContentJson unchanged. Null
                // content leaves the "content" key out.
                json.put("content", msgContent.toContentJson(forSending));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * 消息的发送方或接收方。
     */
    public static class MessageUserInfo {
        /**
         * Default "" keeps the id non-null when fromJson gets no object. The two-argument
         * constructor stores its argument as given, which may be null.
         */
        public String mUserId = "";
        public int mUserSource;
        public String mDeviceId = "";

        public MessageUserInfo() {
        }

        public MessageUserInfo(String userId, int userSource) {
            this.mUserId = userId;
            this.mUserSource = userSource;
        }

        /**
         * 当前登录用户（带设备 id）。
         */
        public static MessageUserInfo createLoginUserInfo(com.common.gmacs.core.WChatClient client) {
            // client must not be null. A null device id from the client is stored as "".
            MessageUserInfo info = new MessageUserInfo(client.getUserId(), client.getSource());
            info.mDeviceId = client.getDeviceId() == null ? "" : client.getDeviceId();
            return info;
        }

        /**
         * Never returns null. A null json gives an empty id, source 0 and an empty device id.
         * fromJson above relies on this.
         */
        static MessageUserInfo fromJson(JSONObject json) {
            MessageUserInfo info = new MessageUserInfo();
            if (json != null) {
                info.mUserId = json.optString("id");
                info.mUserSource = json.optInt("source");
                info.mDeviceId = json.optString("device_id");
            }
            return info;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", mUserId == null ? "" : mUserId);
                json.put("source", mUserSource);
                json.put("device_id", mDeviceId == null ? "" : mDeviceId);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    /**
     * @ 某人：被 @ 的用户与文字中的位置。
     */
    public static class AtInfo {
        public String userId = "";
        public int userSource;
        /**
         * startPosition and endPosition are read from "start" and "end" and written back
         * unchanged. Their meaning as text offsets is defined by the code that produces them.
         */
        public int startPosition;
        public int endPosition;

        public AtInfo() {
        }

        public AtInfo(String userId, int userSource, int startPosition, int endPosition) {
            this.userId = userId;
            this.userSource = userSource;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }

        /**
         * A null json gives an empty user id and zeros, so every array slot in Message.fromJson is
         * non-null.
         */
        static AtInfo fromJson(JSONObject json) {
            AtInfo info = new AtInfo();
            if (json != null) {
                info.userId = json.optString("user_id");
                info.userSource = json.optInt("user_source");
                info.startPosition = json.optInt("start");
                info.endPosition = json.optInt("end");
            }
            return info;
        }

        /**
         * Unlike the other writers, this one lets JSONException escape. Message.toJson catches it
         * around the whole build.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("user_source", userSource);
            json.put("start", startPosition);
            json.put("end", endPosition);
            return json;
        }
    }
}
