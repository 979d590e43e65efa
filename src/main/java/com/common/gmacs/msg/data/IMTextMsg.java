/*
 * Text message holding a CharSequence and an optional quote, stored under the msg and quote JSON
 * keys. The constructors turn a null text or extra into "".
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IMTextMsg extends IMMessage {

    public CharSequence mMsg = "";
    public ImQuoteContent imQuoteContent;

    public IMTextMsg() {
        super("text");
    }

    public IMTextMsg(CharSequence msg, String extra) {
        this();
        this.mMsg = msg == null ? "" : msg;
        this.extra = extra == null ? "" : extra;
    }

    public IMTextMsg(CharSequence msg, String extra, ImQuoteContent quoteContent) {
        this(msg, extra);
        this.imQuoteContent = quoteContent;
    }

    @Override
    public String getPlainText() {
        return mMsg == null ? "" : mMsg.toString();
    }

    @Override
    public void encode(JSONObject json) {
        try {
            // The string form is written, so any spans on mMsg are lost and decode returns a plain
            // String.
            json.put("msg", getPlainText());
            // No quote key is written when there is no quote.
            if (imQuoteContent != null) {
                json.put("quote", imQuoteContent.toJson());
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mMsg = json.optString("msg");
        imQuoteContent = ImQuoteContent.fromJson(json.optJSONObject("quote"));
    }
}
