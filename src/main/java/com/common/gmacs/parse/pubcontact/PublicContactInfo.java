/*
 * Holds one public (brand service) account's id, source, name and avatar, built from a server JSON
 * object by fromJson and read back through getters only.
 */
package com.common.gmacs.parse.pubcontact;

import org.json.JSONObject;

/**
 * 公众号（品牌服务）。
 */
public class PublicContactInfo {

    private String user_id = "";
    private int user_source;
    private String user_name = "";
    private String avatar = "";

    public String getUser_id() {
        return user_id;
    }

    public int getUser_source() {
        return user_source;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Missing keys become "" for the strings and 0 for the source, as org.json's opt methods
     * default. The JSON keys "id", "source" and "name" differ from the field names. json must not
     * be null.
     */
    public static PublicContactInfo fromJson(JSONObject json) {
        PublicContactInfo info = new PublicContactInfo();
        info.user_id = json.optString("id");
        info.user_source = json.optInt("source");
        info.user_name = json.optString("name");
        info.avatar = json.optString("avatar");
        return info;
    }
}
