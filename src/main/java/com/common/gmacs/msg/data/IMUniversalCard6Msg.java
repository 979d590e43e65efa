/*
 * Models a chat card with a title, body text, picture, link and a list of buttons, each with its
 * own state, and converts it to and from the message's JSON body. encode writes the card fields
 * and then a card_buttons array with one object per CardButtonItem. decode reads the same keys
 * back and rebuilds the button list from scratch. Both sides use the same key names, so a card
 * written by encode decodes to the same values.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用卡片 6：带操作按钮的卡片，按钮状态可被点击后改写。
 */
public class IMUniversalCard6Msg extends IMMessage {

    /**
     * Every text field starts as an empty string, and decode refills each one with optString,
     * which gives an empty string for a missing key.
     */
    public String mCardTitle = "";
    public String mCardContent = "";
    public String mCardSubContent = "";
    public String mCardPictureUrl = "";
    public String mCardActionUrl = "";
    /**
     * Holds the buttons in display order; encode writes them in this order and decode adds them
     * back in array order.
     */
    public List<CardButtonItem> mCardButtonItems = new ArrayList<>();

    public IMUniversalCard6Msg() {
        super("universal_card6");
    }

    @Override
    public String getPlainText() {
        // The summary is the tag followed by the title, so an empty title gives just "[卡片]".
        return "[卡片]" + mCardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        // A JSONException is swallowed, so the caller's object may be left partly filled, holding
        // the keys written before the failure.
        try {
            json.put("card_title", mCardTitle);
            json.put("card_content", mCardContent);
            json.put("card_sub_content", mCardSubContent);
            json.put("card_picture_url", mCardPictureUrl);
            json.put("card_action_url", mCardActionUrl);
            JSONArray buttons = new JSONArray();
            for (CardButtonItem item : mCardButtonItems) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("btn_id", item.cardSubBtnId);
                itemJson.put("btn_title", item.cardSubBtnTitle);
                itemJson.put("btn_url", item.cardSubBtnUrl);
                itemJson.put("btn_state", item.cardSubBtnState);
                buttons.put(itemJson);
            }
            json.put("card_buttons", buttons);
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
        // The list is replaced, not cleared, so buttons from an earlier decode never mix with the
        // new ones, and a missing card_buttons array leaves it empty.
        mCardButtonItems = new ArrayList<>();
        JSONArray buttons = json.optJSONArray("card_buttons");
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                JSONObject itemJson = buttons.optJSONObject(i);
                if (itemJson == null) {
                    continue;
                }
                CardButtonItem item = new CardButtonItem();
                item.cardSubBtnId = itemJson.optString("btn_id");
                item.cardSubBtnTitle = itemJson.optString("btn_title");
                item.cardSubBtnUrl = itemJson.optString("btn_url");
                item.cardSubBtnState = itemJson.optString("btn_state");
                mCardButtonItems.add(item);
            }
        }
    }

    /**
     * One button as it appears inside card_buttons: id, title, url and state map to btn_id,
     * btn_title, btn_url and btn_state.
     */
    public static class CardButtonItem {
        public String cardSubBtnId = "";
        public String cardSubBtnTitle = "";
        public String cardSubBtnUrl = "";
        public String cardSubBtnState = "";
    }
}
