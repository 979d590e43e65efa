/*
 * Parses a submitted option through the base read only, and reuses the parent's toJson for output.
 */
package com.common.gmacs.parse.evaluation;

import org.json.JSONObject;

/**
 * 提交的选项：序号、标题、等级、所选标签与备注。
 */
public class EvaluationOptionResult extends EvaluationOption {

    /**
     * Only read is called here, so "remark_info" is not parsed and mRemarkInfo keeps its
     * default-constructed value. Returns null for null input.
     */
    public static EvaluationOptionResult fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        EvaluationOptionResult result = new EvaluationOptionResult();
        result.read(json);
        return result;
    }
}
