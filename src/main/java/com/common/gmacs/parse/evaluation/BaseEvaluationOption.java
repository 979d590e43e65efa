/*
 * Holds one rating option's index, title, level, labels and remark. The package-private read
 * method fills an existing instance from JSON, and toJson writes the same five keys back out, with
 * labels as an array.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价卡片的一个选项（满意、一般、不满意等）。
 */
public class BaseEvaluationOption {

    public int mIndex;
    public String mTitle = "";
    public int mLevel;
    /**
     * Starts empty and is replaced on each read; label order follows the JSON array.
     */
    public List<String> mLabels = new ArrayList<>();
    public String mRemark = "";

    void read(JSONObject json) {
        mIndex = json.optInt("index");
        mTitle = json.optString("title");
        mLevel = json.optInt("level");
        mRemark = json.optString("remark");
        // A fresh list is made before reading, so a missing labels array leaves it empty rather
        // than keeping the old labels.
        mLabels = new ArrayList<>();
        JSONArray labels = json.optJSONArray("labels");
        if (labels != null) {
            for (int i = 0; i < labels.length(); i++) {
                // optString(i) turns each entry into its string form, so non-string labels are
                // kept as text.
                mLabels.add(labels.optString(i));
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("index", mIndex);
            json.put("title", mTitle);
            json.put("level", mLevel);
            json.put("remark", mRemark);
            // A null list is written as an empty array, so the labels key is always present.
            json.put("labels", new JSONArray(mLabels == null ? new ArrayList<String>() : mLabels));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
