/*
 * Mutable holder for a type-1 card's in-progress choice: the option index, the chosen labels and
 * the remark text.
 */
package com.common.gmacs.parse.evaluation;

import java.util.ArrayList;

/**
 * 评价卡片 1 未提交时的临时选择；mTemporaryOption 为 -1 表示尚未选择。
 */
public class EvaluationCard1Temporary {

    public int mTemporaryOption = -1;
    public ArrayList<String> mTemporaryLabels = new ArrayList<>();
    public String mTemporaryRemark = "";
}
