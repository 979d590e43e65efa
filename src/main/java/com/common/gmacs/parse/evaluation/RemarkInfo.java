/*
 * Describes the limits on a remark field: whether it is required, the maximum length and a hint.
 * It is parsed from and written to a small JSON object with the default max of 200 applied on
 * read.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注输入的要求：mRequired 为 1 时必填，mMaxCount 为最多字数。
 */
public class RemarkInfo {

    public int mRequired;
    /**
     * Default of 200 also applies when the JSON lacks "max_count" or the key holds a non-numeric
     * value.
     */
    public int mMaxCount = 200;
    public String mHint = "";

    /**
     * Never returns null. A null json yields required 0, max count 200 and an empty hint.
     */
    public static RemarkInfo fromJson(JSONObject json) {
        RemarkInfo info = new RemarkInfo();
        if (json != null) {
            info.mRequired = json.optInt("required");
            info.mMaxCount = json.optInt("max_count", 200);
            info.mHint = json.optString("hint");
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("required", mRequired);
            json.put("max_count", mMaxCount);
            // Unlike the other writers here, mHint is not mapped to "". A null hint makes org.json
            // drop the "hint" key instead of writing it.
            json.put("hint", mHint);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
