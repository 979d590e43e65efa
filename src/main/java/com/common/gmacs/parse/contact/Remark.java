/*
 * Holds a remark name, its spelling and extra remark text. fromJson always returns an object,
 * empty for a null input, so UserInfo.readJson never leaves remark null.
 */
package com.common.gmacs.parse.contact;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注信息。
 */
public class Remark {

    public String remark_name = "";
    public String remark_spell = "";
    public String remark_info = "";

    /**
     * Missing keys become empty strings through optString.
     */
    public static Remark fromJson(JSONObject object) {
        Remark remark = new Remark();
        if (object != null) {
            remark.remark_name = object.optString("remark_name");
            remark.remark_spell = object.optString("remark_spell");
            remark.remark_info = object.optString("remark_info");
        }
        return remark;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("remark_name", remark_name);
            object.put("remark_spell", remark_spell);
            object.put("remark_info", remark_info);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
