/*
 * Identifies a shop by id and source, with a shop type that neither the constructor nor fromJson
 * sets. equals and hashCode both use only id and source, so they agree. toJson writes a null id as
 * an empty string, and fromJson rejects an empty id, so a ShopParams with a null id reads back as
 * null.
 */
package com.common.gmacs.parse.contact;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺参数：店铺 id、店铺来源（9999 为店铺会话）与店铺类型。
 */
public class ShopParams {

    protected String mShopId;
    protected int mShopSource;
    protected int mShopType;

    public ShopParams(String shopId, int shopSource) {
        this.mShopId = shopId;
        this.mShopSource = shopSource;
    }

    public String getShopId() {
        return mShopId;
    }

    public int getShopSource() {
        return mShopSource;
    }

    public int getShopType() {
        return mShopType;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("shop_id", mShopId == null ? "" : mShopId);
            object.put("shop_source", mShopSource);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * 没有 shop_id 时返回 null。
     */
    public static ShopParams fromJson(JSONObject object) {
        if (object == null || TextUtils.isEmpty(object.optString("shop_id"))) {
            return null;
        }
        // A missing shop_source gives -1, not 0.
        return new ShopParams(object.optString("shop_id"), object.optInt("shop_source", -1));
    }

    /**
     * 相等只比较店铺 id 与来源。
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShopParams)) {
            return false;
        }
        ShopParams other = (ShopParams) obj;
        // TextUtils.equals treats two null ids as equal, so two params with null ids and the same
        // source are equal.
        return mShopSource == other.mShopSource && TextUtils.equals(mShopId, other.mShopId);
    }

    @Override
    public int hashCode() {
        // Example: a null id with source 9999 hashes to 0 * 31 + 9999 = 9999; mShopType is left
        // out, as it is in equals.
        return (mShopId == null ? 0 : mShopId.hashCode()) * 31 + mShopSource;
    }
}
