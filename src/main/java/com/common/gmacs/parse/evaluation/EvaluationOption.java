/*
 * A selectable card option that carries remark requirements. The base class reads and writes the
 * common option fields, and this class adds the nested "remark_info" object on both read and
 * write.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡片上可选的选项，带备注要求。
 */
public class EvaluationOption extends BaseEvaluationOption {

    public RemarkInfo mRemarkInfo = new RemarkInfo();

    /**
     * The base read runs first, then remark_info is parsed. RemarkInfo.fromJson never returns
     * null, so mRemarkInfo is non-null afterwards even when the key is absent.
     */
    public static EvaluationOption fromJson(JSONObject json) {
        EvaluationOption option = new EvaluationOption();
        option.read(json);
        option.mRemarkInfo = RemarkInfo.fromJson(json.optJSONObject("remark_info"));
        return option;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // Relies on mRemarkInfo being non-null, which the field initializer and fromJson both
            // provide.
            json.put("remark_info", mRemarkInfo.toJson());
        } catch (JSONException ignored) {
        }
        return json;
    }
}
