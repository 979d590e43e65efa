/*
 * Card for a batch of forwarded messages that holds a title and one summary per message. Encoding
 * writes summaries, ids and sender-receiver pairs, taking ids and pairs from the summaries when
 * there are any and from msgIds and msgSenderReceiverIds otherwise. Decoding fills all three back,
 * and each decoded summary gets a Message built from its recorded id and participants.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.MessagePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 合并转发卡片：标题加每条消息的摘要。msgIds 是各条消息的 id，
 * msgSenderReceiverIds 记录每条消息的发送方与接收方（msgId 到 "发送方id:来源,接收方id:来源"）。
 */
public class IMBatchForwardCardMsg extends IMMessage {

    public String mTitle = "";
    /**
     * Filled by callers who build a card; after decode it holds whatever the summaries key had,
     * which may be nothing.
     */
    public List<MsgSummary> mMsgSummaryList = new ArrayList<>();
    public String[] msgIds = new String[0];
    public HashMap<String, String> msgSenderReceiverIds = new HashMap<>();

    public IMBatchForwardCardMsg() {
        super("msg_batch_forward_card");
    }

    @Override
    public String getPlainText() {
        return "[聊天记录]" + mTitle;
    }

    @Override
    public void encode(JSONObject json) {
        // Encoding from summaries also writes their ids and pairs back into msgIds and
        // msgSenderReceiverIds, so encode changes this object.
        try {
            json.put("title", mTitle);
            JSONArray summaries = new JSONArray();
            JSONArray ids = new JSONArray();
            JSONObject pairs = new JSONObject();
            for (MsgSummary summary : mMsgSummaryList) {
                summaries.put(summary.toJson());
                ids.put(summary.msgId);
                // A repeated msgId keeps one pair, the last one written, while the ids array keeps
                // every occurrence.
                pairs.put(summary.msgId, summary.senderReceiver);
            }
            // Cards decoded from JSON keep their ids when they carry no summaries.
            if (mMsgSummaryList.isEmpty()) {
                for (String id : msgIds) {
                    ids.put(id);
                }
                for (java.util.Map.Entry<String, String> entry : msgSenderReceiverIds.entrySet()) {
                    pairs.put(entry.getKey(), entry.getValue());
                }
            }
            if (!mMsgSummaryList.isEmpty()) {
                // The card built from summaries also carries the ids it is opened with.
                msgIds = new String[ids.length()];
                // Copied back from the ids array in summary order: summaries "11" then "12" give
                // msgIds {"11","12"}.
                for (int i = 0; i < msgIds.length; i++) {
                    msgIds[i] = ids.optString(i);
                }
                // The map is added to, not cleared, so keys it held before stay in it.
                for (MsgSummary summary : mMsgSummaryList) {
                    msgSenderReceiverIds.put(summary.msgId, summary.senderReceiver);
                }
            }
            json.put("summaries", summaries);
            json.put("msg_ids", ids);
            json.put("msg_sender_receiver_ids", pairs);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mTitle = json.optString("title");
        // A missing or non-array msg_ids gives an empty msgIds rather than null.
        JSONArray ids = json.optJSONArray("msg_ids");
        msgIds = new String[ids == null ? 0 : ids.length()];
        for (int i = 0; i < msgIds.length; i++) {
            msgIds[i] = ids.optString(i);
        }
        // Each list and map is replaced, never merged with what encode left behind.
        mMsgSummaryList = new ArrayList<>();
        JSONArray summaries = json.optJSONArray("summaries");
        if (summaries != null) {
            for (int i = 0; i < summaries.length(); i++) {
                JSONObject item = summaries.optJSONObject(i);
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                if (item != null) {
                    mMsgSummaryList.add(MsgSummary.fromJson(item));
                }
            }
        }
        msgSenderReceiverIds = new HashMap<>();
        JSONObject pairs = json.optJSONObject("msg_sender_receiver_ids");
        if (pairs != null) {
            JSONArray names = pairs.names();
            // names() is null for an empty object, which is why the loop condition checks it.
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.optString(i);
                msgSenderReceiverIds.put(key, pairs.optString(key));
            }
        }
    }

    /**
     * 一条被转发消息的摘要：发送者名字与内容。
     */
    public static class MsgSummary {
        private String msgId = "";
        private String senderName = "";
        /**
         * Holds "senderId:source,receiverId:source"; empty until setBilateralUserInfo runs.
         */
        private String senderReceiver = "";
        private IMMessage imMessage;

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setBilateralUserInfo(MessagePair pair) {
            // Sender "u1" with source 2 and receiver "u2" with source 3 give "u1:2,u2:3".
            senderReceiver = pair.getSenderId() + ":" + pair.getSenderSource() + "," + pair.getReceiverId() + ":" + pair.getReceiverSource();
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setIMMessage(IMMessage imMessage) {
            this.imMessage = imMessage;
        }

        public IMMessage getIMMessage() {
            return imMessage;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("msg_id", msgId);
            json.put("sender_name", senderName);
            json.put("sender_receiver", senderReceiver);
            if (imMessage != null) {
                // The sending form is nested, so local-only fields of the inner content are left
                // out.
                json.put("content", imMessage.toContentJson(true));
            }
            return json;
        }

        /**
         * Non-numeric or empty ids become 0 instead of throwing.
         */
        private static long parseLong(String value) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }

        private static Message.MessageUserInfo parseUser(String idAndSource) {
            // Splitting at the last colon keeps colons that are inside an id: "a:b:2" gives id
            // "a:b" and source 2. With no colon, the whole string is the id and the source is 0,
            // and a non-numeric source also becomes 0.
            int colon = idAndSource.lastIndexOf(':');
            if (colon < 0) {
                return new Message.MessageUserInfo(idAndSource, 0);
            }
            int source;
            try {
                source = Integer.parseInt(idAndSource.substring(colon + 1));
            } catch (NumberFormatException e) {
                source = 0;
            }
            return new Message.MessageUserInfo(idAndSource.substring(0, colon), source);
        }

        static MsgSummary fromJson(JSONObject json) {
            MsgSummary summary = new MsgSummary();
            summary.msgId = json.optString("msg_id");
            summary.senderName = json.optString("sender_name");
            summary.senderReceiver = json.optString("sender_receiver");
            JSONObject content = json.optJSONObject("content");
            if (content != null) {
                // A null result leaves the summary without content or Message.
                summary.imMessage = Message.parseMsgContent(content.toString());
            }
            if (summary.imMessage != null) {
                // The content gets a message carrying the recorded sender and receiver, so
                // callers can read its talk participants.
                Message message = new Message();
                message.mMsgId = parseLong(summary.msgId);
                // For "u1:2,u2:3" the parts are "u1:2" and "u2:3"; with no comma the receiver is
                // parsed from "" and gets id "" and source 0.
                String[] parts = summary.senderReceiver.split(",");
                message.mSenderInfo = parseUser(parts.length > 0 ? parts[0] : "");
                message.mReceiverInfo = parseUser(parts.length > 1 ? parts[1] : "");
                message.setMsgContent(summary.imMessage);
            }
            return summary;
        }
    }
}
