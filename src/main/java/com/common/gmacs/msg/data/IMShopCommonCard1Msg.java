/*
 * Shop card built as a tree of ElementItem nodes, which encode and decode turn into a nested
 * "elements" array. ElementItem.parseList and toJson both recurse through childs, so the nesting
 * depth follows the JSON and every level is handled the same way. getPlainText takes its preview
 * from the top level only.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺通用卡片：元素树（group 含子元素，其余为文字或按钮），元素可带动作。
 */
public class IMShopCommonCard1Msg extends IMMessage {

    public List<ElementItem> mElementList = new ArrayList<>();

    public IMShopCommonCard1Msg() {
        super("shop_common_card");
    }

    @Override
    public String getPlainText() {
        // Only top-level items are scanned, so text inside childs is never used; the [卡片] tag
        // appears when no top-level item has text.
        for (ElementItem item : mElementList) {
            if (item.text != null && !item.text.isEmpty()) {
                return item.text;
            }
        }
        return "[卡片]";
    }

    @Override
    public void encode(JSONObject json) {
        try {
            JSONArray array = new JSONArray();
            for (ElementItem item : mElementList) {
                array.put(item.toJson());
            }
            json.put("elements", array);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mElementList = ElementItem.parseList(json.optJSONArray("elements"));
    }

    public static class ElementItem {
        public String type = "";
        public String text = "";
        /**
         * Null means the element had no action key; unlike the other strings, it is not defaulted
         * to "".
         */
        public String action;
        public String actionData = "";
        public String actionPostData = "";
        public String qaLog = "";
        public List<ElementItem> childs = new ArrayList<>();

        static List<ElementItem> parseList(JSONArray array) {
            List<ElementItem> list = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    // Entries that are not objects are dropped, so the parsed list can be shorter
                    // than the JSON array.
                    if (object == null) {
                        continue;
                    }
                    ElementItem item = new ElementItem();
                    item.type = object.optString("type");
                    item.text = object.optString("text");
                    // has() keeps an absent action as null, so toJson leaves it out again; a
                    // present but empty action stays "" and is written back.
                    item.action = object.has("action") ? object.optString("action") : null;
                    item.actionData = object.optString("action_data");
                    item.actionPostData = object.optString("action_post_data");
                    item.qaLog = object.optString("qa_log");
                    // A missing childs key yields an empty list, never null, so toJson can loop
                    // over it without a check.
                    item.childs = parseList(object.optJSONArray("childs"));
                    list.add(item);
                }
            }
            return list;
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("text", text);
            if (action != null) {
                object.put("action", action);
            }
            object.put("action_data", actionData);
            object.put("action_post_data", actionPostData);
            object.put("qa_log", qaLog);
            JSONArray children = new JSONArray();
            for (ElementItem child : childs) {
                children.put(child.toJson());
            }
            object.put("childs", children);
            return object;
        }
    }
}
