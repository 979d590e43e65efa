/*
 * Adds an integer score to the inherited dimension index and title, and adds "score" to the JSON
 * the parent class produces.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个维度的得分。
 */
public class EvaluationDimensionResult extends BaseEvaluationDimension {

    public int mScore;

    /**
     * json must not be null, since it is read directly. Missing keys give index 0, title "" and
     * score 0.
     */
    public static EvaluationDimensionResult fromJsonResult(JSONObject json) {
        EvaluationDimensionResult result = new EvaluationDimensionResult();
        result.mIndex = json.optInt("index");
        result.mTitle = json.optString("title");
        result.mScore = json.optInt("score");
        return result;
    }

    @Override
    public JSONObject toJson() {
        // The parent's JSON is extended in place, so "score" sits beside whatever keys the base
        // class writes.
        JSONObject json = super.toJson();
        try {
            json.put("score", mScore);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
