/*
 * Holds one rating dimension's index and title, and converts it to and from JSON using the keys
 * index and title. fromJson reads from json without a null check, so it needs a non-null object,
 * and missing keys give 0 and an empty string.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价卡片 2 的一个打分维度。
 */
public class BaseEvaluationDimension {

    public int mIndex;
    public String mTitle = "";

    public static BaseEvaluationDimension fromJson(JSONObject json) {
        BaseEvaluationDimension dimension = new BaseEvaluationDimension();
        dimension.mIndex = json.optInt("index");
        dimension.mTitle = json.optString("title");
        return dimension;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("index", mIndex);
            json.put("title", mTitle);
        } catch (JSONException ignored) {
        }
        // Any JSONException is swallowed, so keys written before the failure stay in the returned
        // object.
        return json;
    }
}
