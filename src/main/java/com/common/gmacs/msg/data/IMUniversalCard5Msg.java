/*
 * Universal card 5, a titled list with a list url and CardContentItem entries, each with a title,
 * content, price, picture url, action url and labels. encode writes the entries under
 * card_content_items with card_ keys inside each entry. decode rebuilds a fresh list from them.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用卡片 5：列表卡片，每条有图片、标签、内容与价格。
 */
public class IMUniversalCard5Msg extends IMMessage {

    public String mCardTitle = "";
    public String mCardListUrl = "";
    public List<CardContentItem> mCardContentItems = new ArrayList<>();

    public IMUniversalCard5Msg() {
        super("universal_card5");
    }

    @Override
    public String getPlainText() {
        return "[卡片]" + mCardTitle;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("card_title", mCardTitle);
            json.put("card_list_url", mCardListUrl);
            JSONArray items = new JSONArray();
            for (CardContentItem item : mCardContentItems) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("card_title", item.cardSubTitle);
                itemJson.put("card_content", item.cardSubContent);
                itemJson.put("card_price", item.cardSubPrice);
                itemJson.put("card_picture_url", item.cardSubPictureUrl);
                itemJson.put("card_action_url", item.cardSubActionUrl);
                itemJson.put("card_labels", item.cardLabels);
                items.put(itemJson);
            }
            json.put("card_content_items", items);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mCardTitle = json.optString("card_title");
        mCardListUrl = json.optString("card_list_url");
        // A fresh list on every decode drops items from an earlier state; a missing array leaves
        // it empty.
        mCardContentItems = new ArrayList<>();
        JSONArray items = json.optJSONArray("card_content_items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.optJSONObject(i);
                // Unlike card 4, entries that are not objects are skipped, so [object, 5, object]
                // gives two items.
                if (itemJson == null) {
                    continue;
                }
                CardContentItem item = new CardContentItem();
                item.cardSubTitle = itemJson.optString("card_title");
                item.cardSubContent = itemJson.optString("card_content");
                // A missing price reads as "" here, not the "0" fallback that card 2 uses.
                item.cardSubPrice = itemJson.optString("card_price");
                item.cardSubPictureUrl = itemJson.optString("card_picture_url");
                item.cardSubActionUrl = itemJson.optString("card_action_url");
                JSONArray labels = itemJson.optJSONArray("card_labels");
                // Each item gets a non-null label array, so encode can write card_labels without a
                // check.
                item.cardLabels = labels == null ? new JSONArray() : labels;
                mCardContentItems.add(item);
            }
        }
    }

    public static class CardContentItem {
        public String cardSubTitle = "";
        public String cardSubContent = "";
        public String cardSubPrice = "";
        public String cardSubPictureUrl = "";
        public String cardSubActionUrl = "";
        /**
         * Labels are kept as a raw JSONArray and written back as they are.
         */
        public JSONArray cardLabels = new JSONArray();
    }
}
