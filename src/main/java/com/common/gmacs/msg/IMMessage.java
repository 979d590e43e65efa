/*
 * Base for every message content type: each subclass fixes its show type in the constructor and
 * supplies plain text plus JSON encode and decode. toContentJson writes the shared keys first and
 * then the subclass fields, and copy rebuilds a content by running that JSON back through decode.
 */
package com.common.gmacs.msg;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容的基类。内容以 JSON 收发：show_type 决定类型，extra 为业务扩展信息，
 * 其余字段由各子类 encode/decode。
 */
public abstract class IMMessage {

    /**
     * 内容所属的消息，由 Message.setMsgContent 设置。
     */
    public Message message;
    public String extra = "";
    public boolean isAIMsg;
    protected final String mType;

    protected IMMessage(String showType) {
        mType = showType;
    }

    public String getShowType() {
        return mType;
    }

    /**
     * 会话列表、通知等处显示的一行文字。
     */
    public abstract String getPlainText();

    /**
     * 写入本地保存的字段。
     */
    public abstract void encode(JSONObject json);

    /**
     * 写入发给服务端的字段，默认与 encode 相同。
     */
    public void encodeForSending(JSONObject json) {
        encode(json);
    }

    public abstract void decode(JSONObject json);

    /**
     * 完整的内容 JSON：show_type、extra、is_ai 加上 encode 的字段。
     */
    public JSONObject toContentJson(boolean forSending) {
        JSONObject json = new JSONObject();
        try {
            // Shared keys go in before the subclass fields, so a subclass that writes the same key
            // would replace them.
            json.put("show_type", mType);
            json.put("extra", extra == null ? "" : extra);
            json.put("is_ai", isAIMsg);
        } catch (JSONException ignored) {
        }
        if (forSending) {
            encodeForSending(json);
        } else {
            encode(json);
        }
        return json;
    }

    /**
     * 同类型的新内容，字段经 JSON 复制；不带所属消息。复制失败时返回 null。
     */
    public IMMessage copy() {
        try {
            // newInstance needs an accessible no-argument constructor; each concrete content class
            // here has a public one.
            IMMessage copy = getClass().newInstance();
            // The local form is used so device-only fields, such as a local file path, survive the
            // copy.
            JSONObject json = toContentJson(false);
            copy.decode(json);
            // Set directly because no decode shown here reads extra or is_ai.
            copy.extra = extra;
            copy.isAIMsg = isAIMsg;
            return copy;
        } catch (InstantiationException | IllegalAccessException e) {
            GLog.e("IMMessage", "copy failed: " + e.getMessage());
            return null;
        }
    }
}
