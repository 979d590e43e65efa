/*
 * Holds the message that a text message quotes, together with the quoted author's id, source and
 * display name. toJson nests the quoted message under content, using its toContentJson(true) form.
 * fromJson turns that nested object back into an IMMessage through Message.parseMsgContent. Both
 * methods are package-private, so only code in this package builds or reads this JSON.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.message.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息引用的另一条消息。
 */
public class ImQuoteContent {

    public IMMessage quotedContent;
    public String quotedShowType = "";
    public String quotedUserId = "";
    public int quotedUserSource;
    public String quotedUserShowName = "";

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Null strings are written as empty strings so that each key is always present.
            json.put("show_type", quotedShowType == null ? "" : quotedShowType);
            json.put("user_id", quotedUserId == null ? "" : quotedUserId);
            json.put("user_source", quotedUserSource);
            json.put("user_name", quotedUserShowName == null ? "" : quotedUserShowName);
            // The content key is written only when there is a quoted message, and fromJson then
            // leaves quotedContent null.
            if (quotedContent != null) {
                json.put("content", quotedContent.toContentJson(true));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    static ImQuoteContent fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ImQuoteContent quote = new ImQuoteContent();
        quote.quotedShowType = json.optString("show_type");
        quote.quotedUserId = json.optString("user_id");
        quote.quotedUserSource = json.optInt("user_source");
        quote.quotedUserShowName = json.optString("user_name");
        JSONObject content = json.optJSONObject("content");
        if (content != null) {
            // The nested object is turned back into a string and handed to the shared message
            // parser, so the quoted message becomes the same subclass that parser would produce
            // for a normal message.
            quote.quotedContent = Message.parseMsgContent(content.toString());
        }
        return quote;
    }
}
