/*
 * Builds shop parameters from a JSON array string, reading only the first element's shopId and
 * flagging the result as having shop ability; empty input, an empty array or malformed JSON yields
 * null.
 */
package com.android.gmacs.logic;

import android.text.TextUtils;

import com.common.gmacs.parse.contact.ShopParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonShopParams extends ShopParams {
    private boolean shopAbility;

    private PersonShopParams(String shopId, int shopType) {
        super(shopId, shopType);
        // Set after super runs, so mShopType ends up 1 whatever shopType is passed, including the
        // 9999 from buildFromString.
        mShopType = 1;
    }

    private void setShopAbility(boolean shopAbility) {
        this.shopAbility = shopAbility;
    }

    public boolean hasShopAbility() {
        return shopAbility;
    }

    public static PersonShopParams buildFromString(String personShopJsonStr) {
        if (TextUtils.isEmpty(personShopJsonStr)) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(personShopJsonStr);
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // optString yields an empty string when shopId is absent, so a result is still
                // built.
                String shopId = jsonObject.optString("shopId");
                PersonShopParams info = new PersonShopParams(shopId, 9999);
                info.setShopAbility(true);
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
