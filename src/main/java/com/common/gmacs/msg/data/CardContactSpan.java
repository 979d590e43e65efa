/*
 * A start and end position read from and written to the pos_start and pos_end keys of the
 * enclosing content object itself, not of a nested object.
 */
package com.common.gmacs.msg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片类消息文字里要替换成对方名字的一段位置。
 */
public class CardContactSpan {

    private int posStart;
    private int posEnd;

    public int getPosStart() {
        return posStart;
    }

    public int getPosEnd() {
        return posEnd;
    }

    static CardContactSpan fromJson(JSONObject json) {
        CardContactSpan span = new CardContactSpan();
        // Missing keys give 0.
        span.posStart = json.optInt("pos_start");
        span.posEnd = json.optInt("pos_end");
        return span;
    }

    void toJson(JSONObject json) throws JSONException {
        json.put("pos_start", posStart);
        json.put("pos_end", posEnd);
    }
}
