/*
 * Universal card 4 with a head picture and title plus an array of CardContentItem entries, each
 * with its own title, picture url and action url. encode writes the items under card_content_items
 * and reuses the top-level key names inside each entry. decode reads them back into an array whose
 * size matches the JSON.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用卡片 4：头图加若干条目。
 */
public class IMUniversalCard4Msg extends IMMessage {

    public String cardTitle = "";
    public String cardPictureUrl = "";
    public int cardPictureWidth;
    public int cardPictureHeight;
    public String cardActionUrl = "";
    /**
     * Starts empty rather than null, so encode can loop before any decode has run.
     */
    public CardContentItem[] cardContentItems = new CardContentItem[0];

    public IMUniversalCard4Msg() {
        super("universal_card4");
    }

    @Override
    public String getPlainText() {
        return "[卡片]" + cardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("card_title", cardTitle);
            json.put("card_picture_url", cardPictureUrl);
            json.put("card_picture_width", cardPictureWidth);
            json.put("card_picture_height", cardPictureHeight);
            json.put("card_action_url", cardActionUrl);
            JSONArray items = new JSONArray();
            for (CardContentItem item : cardContentItems) {
                JSONObject itemJson = new JSONObject();
                // Inside an item, the sub fields use the card_title, card_picture_url and
                // card_action_url names, so decode must read those same names.
                itemJson.put("card_title", item.cardSubTitle);
                itemJson.put("card_picture_url", item.cardSubPictureUrl);
                itemJson.put("card_action_url", item.cardSubActionUrl);
                items.put(itemJson);
            }
            json.put("card_content_items", items);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        cardTitle = json.optString("card_title");
        cardPictureUrl = json.optString("card_picture_url");
        cardPictureWidth = json.optInt("card_picture_width");
        cardPictureHeight = json.optInt("card_picture_height");
        cardActionUrl = json.optString("card_action_url");
        JSONArray items = json.optJSONArray("card_content_items");
        // A missing array gives a count of 0, so the loop never touches the null items.
        int count = items == null ? 0 : items.length();
        cardContentItems = new CardContentItem[count];
        for (int i = 0; i < count; i++) {
            JSONObject itemJson = items.optJSONObject(i);
            // Every position gets an item, so the array length matches the JSON: [object, 5,
            // object] gives three items, the middle one holding empty strings.
            CardContentItem item = new CardContentItem();
            if (itemJson != null) {
                item.cardSubTitle = itemJson.optString("card_title");
                item.cardSubPictureUrl = itemJson.optString("card_picture_url");
                item.cardSubActionUrl = itemJson.optString("card_action_url");
            }
            cardContentItems[i] = item;
        }
    }

    public static class CardContentItem {
        public String cardSubTitle = "";
        public String cardSubPictureUrl = "";
        public String cardSubActionUrl = "";
    }
}
