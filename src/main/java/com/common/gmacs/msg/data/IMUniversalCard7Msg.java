/*
 * Models a chat card for taking an order: card text fields, a single button label, the button's
 * state and an order id. encode and decode move these eight fields one-to-one to and from flat
 * JSON keys, and unlike the button-list card there is no nested array.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用卡片 7：抢单卡片，mOrderId 为订单号，mCardBtnState 为按钮状态。
 */
public class IMUniversalCard7Msg extends IMMessage {

    /**
     * Each field starts empty and, after decode, holds optString's result, which is an empty
     * string when the key is missing.
     */
    public String mCardTitle = "";
    public String mCardContent = "";
    public String mCardSubContent = "";
    public String mCardPictureUrl = "";
    public String mCardActionUrl = "";
    public String mCardBtn = "";
    public String mCardBtnState = "";
    public String mOrderId = "";

    public IMUniversalCard7Msg() {
        super("universal_card7");
    }

    @Override
    public String getPlainText() {
        return "[卡片]" + mCardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        // Any JSONException is swallowed, leaving the keys written so far in place.
        try {
            json.put("card_title", mCardTitle);
            json.put("card_content", mCardContent);
            json.put("card_sub_content", mCardSubContent);
            json.put("card_picture_url", mCardPictureUrl);
            json.put("card_action_url", mCardActionUrl);
            json.put("card_btn", mCardBtn);
            json.put("card_btn_state", mCardBtnState);
            json.put("order_id", mOrderId);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mCardTitle = json.optString("card_title");
        mCardContent = json.optString("card_content");
        mCardSubContent = json.optString("card_sub_content");
        mCardPictureUrl = json.optString("card_picture_url");
        mCardActionUrl = json.optString("card_action_url");
        mCardBtn = json.optString("card_btn");
        mCardBtnState = json.optString("card_btn_state");
        mOrderId = json.optString("order_id");
    }
}
