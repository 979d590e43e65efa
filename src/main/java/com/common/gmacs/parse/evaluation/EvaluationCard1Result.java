/*
 * Holds the submitted answer of a type-1 evaluation card, which is one selected option plus an
 * extra string. fromJson reads it from JSON and toJson writes it back under the same keys,
 * "select_option" and "extra".
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价卡片 1 的结果。
 */
public class EvaluationCard1Result {

    /**
     * Null when the source JSON has no "select_option" object, because
     * EvaluationOptionResult.fromJson returns null for a null input.
     */
    public EvaluationOptionResult mSelectOption;
    public String mExtra = "";

    /**
     * Returns null for null input, so callers must check the result before using it.
     */
    public static EvaluationCard1Result fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        EvaluationCard1Result result = new EvaluationCard1Result();
        result.mSelectOption = EvaluationOptionResult.fromJson(json.optJSONObject("select_option"));
        result.mExtra = json.optString("extra");
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null option leaves the "select_option" key out, which matches how fromJson yields
            // null when that key is missing.
            if (mSelectOption != null) {
                json.put("select_option", mSelectOption.toJson());
            }
            json.put("extra", mExtra == null ? "" : mExtra);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
