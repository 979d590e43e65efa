/*
 * Adds a shop id, shop source and friend flag to the shared user fields. fromJson first calls
 * readJson for the base fields and then reads its own keys; toJson extends the base object with
 * those same keys.
 */
package com.common.gmacs.parse.contact;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个用户的资料。
 */
public class Contact extends UserInfo {

    public String shopId = "";
    /**
     * -1 is the default both here and in fromJson when shop_source is missing, so a contact
     * without a shop reads back with source -1.
     */
    public int shopSource = -1;
    public boolean isFriend;

    /**
     * Sets only id and source; every other field keeps its default, including a non-null empty
     * Remark.
     */
    public static Contact buildContact(String id, int source) {
        Contact contact = new Contact();
        contact.id = id;
        contact.source = source;
        return contact;
    }

    /**
     * Unlike UserInfo.fromJson, this accepts an object with no id and then gives an empty id.
     */
    public static Contact fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        Contact contact = new Contact();
        contact.readJson(object);
        contact.shopId = object.optString("shop_id");
        contact.shopSource = object.optInt("shop_source", -1);
        contact.isFriend = object.optBoolean("is_friend");
        return contact;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = super.toJson();
        try {
            object.put("shop_id", shopId);
            object.put("shop_source", shopSource);
            object.put("is_friend", isFriend);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
