/*
 * Holds a card's phone number, WeChat id and up-to-date flag, and converts them to and from JSON
 * using the keys tel, wechat and is_uptodate. fromJson never returns null: a null object gives an
 * empty phone number and WeChat id and a false flag.
 */
package com.common.gmacs.parse.contact;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片上的联系方式：电话与微信；upToDate 表示资料是最新的。
 */
public class CardContactInfo {

    private String tel = "";
    private String weChat = "";
    private boolean upToDate;

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        // Stored as given, with no null check. A null then makes toJson's put drop the key, and
        // fromJson reads it back as an empty string.
        this.tel = tel;
    }

    public String getWeChat() {
        return weChat;
    }

    public void setWeChat(String weChat) {
        this.weChat = weChat;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    public static CardContactInfo fromJson(JSONObject object) {
        CardContactInfo info = new CardContactInfo();
        if (object != null) {
            info.tel = object.optString("tel");
            info.weChat = object.optString("wechat");
            info.upToDate = object.optBoolean("is_uptodate");
        }
        return info;
    }

    /**
     * Any JSONException is swallowed, so the returned object may be missing keys.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("tel", tel);
            object.put("wechat", weChat);
            object.put("is_uptodate", upToDate);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
