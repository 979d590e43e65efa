package com.dortefen.wbpush.parameter.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's part of a push, carried as JSON in a pass-through message:
 * {"messageId": "...", "messageContent": {...} or "...", "messageContentType": 0, "channelId": "..."}.
 * messageContent is required; the rest is optional.
 */
public class MessageInfo {
    public String messageId;
    public String messageContent;
    public int messageContentType;
    public String channelId;

    public void decode(JSONObject json) throws JSONException {
        // get throws when messageContent is missing, so a message without content is invalid.
        String content = json.get("messageContent").toString();
        messageId = json.optString("messageId", "");
        messageContentType = json.optInt("messageContentType", 0);
        channelId = json.optString("channelId", "");
        messageContent = content;
    }
}
