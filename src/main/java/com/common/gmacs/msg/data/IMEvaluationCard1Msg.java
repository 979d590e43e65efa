/*
 * Evaluation card content with a title, a status, a business scene, a list of options and an
 * optional submitted result, all encoded to and decoded from JSON.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.evaluation.EvaluationCard1Result;
import com.common.gmacs.parse.evaluation.EvaluationCard1Temporary;
import com.common.gmacs.parse.evaluation.EvaluationOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 评价卡片 1（单选满意度加标签）。mStatus：0 可评价，1 已评价，其他为失效。
 */
public class IMEvaluationCard1Msg extends IMMessage {

    public String mTitle = "";
    public int mStatus;
    public String mBusScene = "";
    public ArrayList<EvaluationOption> mEvaluationOptions = new ArrayList<>();
    /**
     * When null, encode writes no result key.
     */
    public EvaluationCard1Result mEvaluationResult;
    /**
     * Neither encode nor decode touches it, so it is not saved, and copy() gives a fresh instance
     * from this initializer.
     */
    public EvaluationCard1Temporary mTemporary = new EvaluationCard1Temporary();

    public IMEvaluationCard1Msg() {
        super("standard_evaluate_card1");
    }

    @Override
    public String getPlainText() {
        return "[评价]" + mTitle;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("title", mTitle);
            json.put("status", mStatus);
            json.put("bus_scene", mBusScene);
            JSONArray options = new JSONArray();
            for (EvaluationOption option : mEvaluationOptions) {
                options.put(option.toJson());
            }
            json.put("options", options);
            if (mEvaluationResult != null) {
                json.put("result", mEvaluationResult.toJson());
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mTitle = json.optString("title");
        mStatus = json.optInt("status");
        mBusScene = json.optString("bus_scene");
        // Options are replaced, not appended; entries that are not objects are skipped.
        mEvaluationOptions = new ArrayList<>();
        JSONArray options = json.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject item = options.optJSONObject(i);
                if (item != null) {
                    mEvaluationOptions.add(EvaluationOption.fromJson(item));
                }
            }
        }
        // optJSONObject yields null when result is missing or not an object, and that null is
        // passed to fromJson as is.
        mEvaluationResult = EvaluationCard1Result.fromJson(json.optJSONObject("result"));
    }
}
