/*
 * Represents one saved collection item parsed from server JSON: its id, time, other party's name,
 * type and the messages it holds. fromJson keeps each message both as a parsed Msg and as its raw
 * JSON string, added together so the two lists stay index-aligned. It also keeps the raw
 * "forward_msgs" strings. Msg.fromJson rebuilds each message's content by wrapping it in a
 * temporary Message, so the content gets the parsed message id, time and receiver source.
 */
package com.common.gmacs.parse.message;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条收藏。聊天记录类收藏有多条 Msg，其余类型只有一条。
 * 每条 Msg 的 JSON：content（内容 JSON 字符串）、to_source、msg_id、create_time、sender_name、
 * sender_avatar，名片类另有 tel、wechat、is_uptodate。
 */
public class Collection {

    private String collectId = "";
    private long collectTime;
    private String otherName = "";
    private Gmacs.CollectionType type = Gmacs.CollectionType.COLLECTION_TYPE_TEXT;
    /**
     * The getters return these live lists, not copies, so callers that modify them change the
     * collection itself.
     */
    private final List<Msg> msgList = new ArrayList<>();
    /**
     * Index i here is the raw JSON of msgList entry i. Both are appended in the same loop step.
     */
    private final ArrayList<String> collectedMsgListJsonStr = new ArrayList<>();
    private final ArrayList<String> forwardMsgListJsonStr = new ArrayList<>();

    public String getCollectId() {
        return collectId;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public String getOtherName() {
        return otherName;
    }

    public Gmacs.CollectionType getType() {
        return type;
    }

    public List<Msg> getMsgList() {
        return msgList;
    }

    public List<String> getCollectedMsgListJsonStr() {
        return collectedMsgListJsonStr;
    }

    public List<String> getForwardMsgListJsonStr() {
        return forwardMsgListJsonStr;
    }

    /**
     * json must not be null, as it is dereferenced at once. Absent fields fall back to org.json
     * defaults: "", 0 or no entries.
     */
    public static Collection fromJson(JSONObject json) {
        Collection collection = new Collection();
        collection.collectId = json.optString("collect_id");
        collection.collectTime = json.optLong("collect_time");
        collection.otherName = json.optString("other_name");
        // A missing "type" key is passed on as 0.
        collection.type = Gmacs.CollectionType.valueOf(json.optInt("type"));
        JSONArray msgs = json.optJSONArray("msgs");
        if (msgs != null) {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject msgJson = msgs.optJSONObject(i);
                // Non-object entries are skipped for both lists at once, which keeps them aligned.
                if (msgJson == null) {
                    continue;
                }
                collection.collectedMsgListJsonStr.add(msgJson.toString());
                collection.msgList.add(Msg.fromJson(msgJson));
            }
        }
        JSONArray forwards = json.optJSONArray("forward_msgs");
        if (forwards != null) {
            for (int i = 0; i < forwards.length(); i++) {
                // Each element is stored in string form, so an object element becomes its JSON
                // text.
                collection.forwardMsgListJsonStr.add(forwards.optString(i));
            }
        }
        return collection;
    }

    /**
     * 收藏中的一条消息。
     */
    public static class Msg {
        /**
         * Content parsed from the "content" string. It may be null when that string is empty or
         * invalid.
         */
        private IMMessage msgContent;
        private String senderName = "";
        private String avatar = "";
        private String tel = "";
        private String wechat = "";
        /**
         * Taken from the JSON key "is_uptodate".
         */
        private boolean contactCardUpdate;

        public IMMessage getMsgContent() {
            return msgContent;
        }

        public String getSenderName() {
            return senderName;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getTel() {
            return tel;
        }

        public String getWechat() {
            return wechat;
        }

        public boolean isContactCardUpdate() {
            return contactCardUpdate;
        }

        /**
         * A throwaway Message carries msg_id, create_time and a receiver with an empty id and the
         * "to_source" source. setMsgContent links the parsed content back to it, so code reading
         * the content's message sees those values.
         */
        static Msg fromJson(JSONObject json) {
            Msg msg = new Msg();
            Message message = new Message();
            message.mMsgId = json.optLong("msg_id");
            message.mMsgUpdateTime = json.optLong("create_time");
            message.mReceiverInfo = new Message.MessageUserInfo("", json.optInt("to_source"));
            message.setMsgContent(Message.parseMsgContent(json.optString("content")));
            msg.msgContent = message.getMsgContent();
            msg.senderName = json.optString("sender_name");
            msg.avatar = json.optString("sender_avatar");
            msg.tel = json.optString("tel");
            msg.wechat = json.optString("wechat");
            msg.contactCardUpdate = json.optBoolean("is_uptodate");
            return msg;
        }
    }
}
