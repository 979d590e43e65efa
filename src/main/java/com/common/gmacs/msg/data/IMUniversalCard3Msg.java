/*
 * Universal card 3 with a title, content, action url and one picture with its width and height,
 * written and read under card_ keys.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用卡片 3：大图卡片。
 */
public class IMUniversalCard3Msg extends IMMessage {

    public String cardTitle = "";
    public String cardContent = "";
    public String cardPictureUrl = "";
    /**
     * Width and height decode as 0 when their keys are missing, so a size of 0 means no size was
     * given.
     */
    public int cardPictureWidth;
    public int cardPictureHeight;
    public String cardActionUrl = "";

    public IMUniversalCard3Msg() {
        super("universal_card3");
    }

    @Override
    public String getPlainText() {
        return "[卡片]" + cardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        // The catch ends encoding at the first put that throws, so keys after it are not written.
        try {
            json.put("card_title", cardTitle);
            json.put("card_content", cardContent);
            json.put("card_picture_url", cardPictureUrl);
            json.put("card_picture_width", cardPictureWidth);
            json.put("card_picture_height", cardPictureHeight);
            json.put("card_action_url", cardActionUrl);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        cardTitle = json.optString("card_title");
        cardContent = json.optString("card_content");
        cardPictureUrl = json.optString("card_picture_url");
        cardPictureWidth = json.optInt("card_picture_width");
        cardPictureHeight = json.optInt("card_picture_height");
        cardActionUrl = json.optString("card_action_url");
    }
}
