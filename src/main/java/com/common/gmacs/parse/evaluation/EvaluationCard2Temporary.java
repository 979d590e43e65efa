/*
 * Mutable holder for a type-2 card's in-progress scores and remark before submission.
 */
package com.common.gmacs.parse.evaluation;

import java.util.HashMap;

/**
 * 评价卡片 2 未提交时的临时打分：维度序号到所选星级下标（0 起）。
 */
public class EvaluationCard2Temporary {

    /**
     * An empty map means no dimension has been scored yet.
     */
    public HashMap<Integer, Integer> mTemporaryHashMap = new HashMap<>();
    public String mTemporaryRemark = "";
}
