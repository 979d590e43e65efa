/*
 * Multi-dimension evaluation card content: title, status, business scene, dimension list, remark
 * info and an optional result go through JSON, while mTemporary stays out of it.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.evaluation.BaseEvaluationDimension;
import com.common.gmacs.parse.evaluation.EvaluationCard2Result;
import com.common.gmacs.parse.evaluation.EvaluationCard2Temporary;
import com.common.gmacs.parse.evaluation.RemarkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 评价卡片 2（多维度打星）。mStatus 含义同卡片 1。
 */
public class IMEvaluationCard2Msg extends IMMessage {

    public String mTitle = "";
    public int mStatus;
    public String mBusScene = "";
    public ArrayList<BaseEvaluationDimension> mDimensions = new ArrayList<>();
    /**
     * encode calls toJson on it without a null check, so it must not be null when encoding.
     */
    public RemarkInfo mRemarkInfo = new RemarkInfo();
    /**
     * When null, encode writes no result key.
     */
    public EvaluationCard2Result mEvaluationResult;
    /**
     * It has no initializer and is not in the JSON, so it is null on new, decoded and copied
     * contents until something sets it.
     */
    public EvaluationCard2Temporary mTemporary;

    public IMEvaluationCard2Msg() {
        super("standard_evaluate_card2");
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
            JSONArray dimensions = new JSONArray();
            for (BaseEvaluationDimension dimension : mDimensions) {
                dimensions.put(dimension.toJson());
            }
            json.put("dimensions", dimensions);
            json.put("remark_info", mRemarkInfo.toJson());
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
        // The list is replaced on each decode, and entries that are not objects are skipped.
        mDimensions = new ArrayList<>();
        JSONArray dimensions = json.optJSONArray("dimensions");
        if (dimensions != null) {
            for (int i = 0; i < dimensions.length(); i++) {
                JSONObject item = dimensions.optJSONObject(i);
                if (item != null) {
                    mDimensions.add(BaseEvaluationDimension.fromJson(item));
                }
            }
        }
        // remark_info and result each pass null to their fromJson when the key is missing or not
        // an object, and whatever comes back replaces the field.
        mRemarkInfo = RemarkInfo.fromJson(json.optJSONObject("remark_info"));
        mEvaluationResult = EvaluationCard2Result.fromJson(json.optJSONObject("result"));
    }
}
