/*
 * Universal card 2 with a title, content, picture, price, place, an extend string, a label array
 * and a show type, all under card_ keys. Labels stay a raw JSONArray. The show type travels as its
 * enum constant name and is read back through Card2ShowType.parse.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用卡片 2：图片、标签、价格与地点；mCard2ShowType 指出缺少哪些部分。
 */
public class IMUniversalCard2Msg extends IMMessage {

    public String mCardTitle = "";
    public String mCardContent = "";
    public String mCardPictureUrl = "";
    public String mCardActionUrl = "";
    /**
     * Price is a string that defaults to "0", both here and when card_price is missing in decode.
     */
    public String mCardPrice = "0";
    public String mCardPlace = "";
    public String mCardExtend = "";
    public JSONArray mCardLabels = new JSONArray();
    public Card2ShowType mCard2ShowType = Card2ShowType.FULL;

    public IMUniversalCard2Msg() {
        super("universal_card2");
    }

    @Override
    public String getPlainText() {
        return "[卡片]" + mCardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("card_title", mCardTitle);
            json.put("card_content", mCardContent);
            json.put("card_picture_url", mCardPictureUrl);
            json.put("card_action_url", mCardActionUrl);
            json.put("card_price", mCardPrice);
            json.put("card_place", mCardPlace);
            json.put("card_extend", mCardExtend);
            json.put("card_labels", mCardLabels);
            // Because the constant name is written, renaming a constant makes stored cards fall
            // back to FULL on decode.
            json.put("card_show_type", mCard2ShowType.name());
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mCardTitle = json.optString("card_title");
        mCardContent = json.optString("card_content");
        mCardPictureUrl = json.optString("card_picture_url");
        mCardActionUrl = json.optString("card_action_url");
        mCardPrice = json.optString("card_price", "0");
        mCardPlace = json.optString("card_place");
        mCardExtend = json.optString("card_extend");
        JSONArray labels = json.optJSONArray("card_labels");
        // A missing or non-array card_labels gives an empty array, so mCardLabels is never null
        // after decode.
        mCardLabels = labels == null ? new JSONArray() : labels;
        mCard2ShowType = Card2ShowType.parse(json.optString("card_show_type"));
    }

    /**
     * 卡片显示方式：FULL 全部显示，其余表示不显示标签、图片或内容。
     */
    public enum Card2ShowType {
        FULL, NONE_IMG, NONE_LABEL, NONE_LABEL_IMG, NONE_LABEL_CONTENT, NONE_LABEL_IMG_CONTENT;

        /**
         * Matches names exactly and case-sensitively; an empty, unknown or lower-case value such
         * as "none_img" yields FULL.
         */
        static Card2ShowType parse(String name) {
            for (Card2ShowType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return FULL;
        }
    }
}
