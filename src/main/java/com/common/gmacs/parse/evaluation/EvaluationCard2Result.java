/*
 * Holds a type-2 card's submitted result: one score entry per dimension, plus remark and extra
 * strings. fromJson builds each dimension entry through EvaluationDimensionResult.fromJsonResult,
 * and toJson writes them back through each entry's own toJson.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 评价卡片 2 的结果：各维度得分与备注。
 */
public class EvaluationCard2Result {

    public ArrayList<EvaluationDimensionResult> mDimensions = new ArrayList<>();
    public String mRemark = "";
    public String mExtra = "";

    /**
     * Returns null for null input. Missing "remark" or "extra" become empty strings through
     * optString.
     */
    public static EvaluationCard2Result fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        EvaluationCard2Result result = new EvaluationCard2Result();
        result.mRemark = json.optString("remark");
        result.mExtra = json.optString("extra");
        JSONArray array = json.optJSONArray("dimensions");
        // If the "dimensions" array is missing, the list stays empty rather than null. Elements
        // that are not JSON objects are skipped, so list positions can differ from array
        // positions: for an array [obj, 5, obj], the list holds two entries.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result.mDimensions.add(EvaluationDimensionResult.fromJsonResult(item));
                }
            }
        }
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Nulls are mapped to "" so the keys are always present in the output.
            json.put("remark", mRemark == null ? "" : mRemark);
            json.put("extra", mExtra == null ? "" : mExtra);
            JSONArray array = new JSONArray();
            // The "dimensions" key is always written. A null or empty list gives an empty array.
            if (mDimensions != null) {
                for (EvaluationDimensionResult dimension : mDimensions) {
                    array.put(dimension.toJson());
                }
            }
            json.put("dimensions", array);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
