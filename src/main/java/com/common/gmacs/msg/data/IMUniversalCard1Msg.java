/*
 * Universal card 1 with a title, content and action url, each a string under a card_ key; missing
 * keys decode as "".
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用卡片 1：标题、内容与跳转地址。
 */
public class IMUniversalCard1Msg extends IMMessage {

    public String mCardTitle = "";
    public String mCardContent = "";
    public String mCardActionUrl = "";

    public IMUniversalCard1Msg() {
        super("universal_card1");
    }

    @Override
    public String getPlainText() {
        // The preview is the [卡片] tag followed by the title, or the tag alone when the title is
        // empty.
        return "[卡片]" + mCardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("card_title", mCardTitle);
            json.put("card_content", mCardContent);
            json.put("card_action_url", mCardActionUrl);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mCardTitle = json.optString("card_title");
        mCardContent = json.optString("card_content");
        mCardActionUrl = json.optString("card_action_url");
    }
}
