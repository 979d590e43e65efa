/*
 * Shows the labels of one evaluation option from an IMEvaluationCard1Msg as tappable chips and
 * writes the user's picks back into that message. notifyData first hides and clears every view
 * made earlier. It then picks the option: the submitted result's option when mStatus is 1, or the
 * option whose mIndex matches the temporary choice when mStatus is 0. A single label gets one
 * fixed-width TextView, while more labels are placed two per row in inflated rows that are created
 * once and reused. Taps go through toggleLabel, which flips the per-view state in labelStates and
 * adds or removes the label text in the message's temporary label list.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.gmacs.R;
import com.android.gmacs.record.util.ScreenUtil;
import com.common.gmacs.msg.data.IMEvaluationCard1Msg;
import com.common.gmacs.parse.evaluation.BaseEvaluationOption;
import com.common.gmacs.parse.evaluation.EvaluationCard1Temporary;
import com.common.gmacs.parse.evaluation.EvaluationOption;

import java.util.ArrayList;
import java.util.HashMap;

public class EvaluationLabelsLayout extends LinearLayout {

    /**
     * Holds two entries per row, left then right, so row i owns indexes 2i and 2i+1. It grows
     * together with rowLayouts and never shrinks.
     */
    private ArrayList<TextView> labelViews = new ArrayList<>();
    /**
     * Selection state per label view, where 0 is unchecked and 1 is checked. Only views in this
     * map react to taps in toggleLabel.
     */
    private HashMap<TextView, Integer> labelStates = new HashMap<>();
    /**
     * Inflated rows, added as children in order and reused by later notifyData calls. Rows beyond
     * the current count stay GONE.
     */
    private ArrayList<LinearLayout> rowLayouts = new ArrayList<>();
    LayoutInflater inflater;
    /**
     * Created for the first single-label option and reused afterwards. It is a direct child of
     * this layout, not part of a row.
     */
    private TextView singleLabelView;
    /**
     * The message last passed to notifyData. toggleLabel reads its status and edits its temporary
     * labels.
     */
    private IMEvaluationCard1Msg cardMsg;

    /**
     * Shared by every label view so that any tap ends in toggleLabel.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleLabel(v);
        }
    };

    public EvaluationLabelsLayout(Context context) {
        this(context, null);
    }

    public EvaluationLabelsLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EvaluationLabelsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns every known view to a blank, hidden, unchecked look so a reused layout shows nothing
     * left over from the previous message. Entries in labelStates are set to 0 but kept.
     */
    private void resetViews(){
        for (int i = 0; i < labelViews.size(); i++) {
            TextView v = labelViews.get(i);
            v.setText("");
            v.setVisibility(GONE);
            v.setBackgroundColor(Color.parseColor("#ffffff"));
            v.setTextColor(getResources().getColor(R.color.evaluation_label_unSelect));
            // Only views that are already tracked are set to 0, so this loop never adds new map
            // entries.
            if (labelStates.containsKey(v)) {
                labelStates.put(v, 0);
            }
        }
        for (int i = 0; i < rowLayouts.size(); i++) {
            LinearLayout layout = rowLayouts.get(i);
            layout.setVisibility(GONE);
        }
        if (singleLabelView != null) {
            singleLabelView.setText("");
            singleLabelView.setVisibility(GONE);
            singleLabelView.setBackgroundColor(Color.parseColor("#ffffff"));
            singleLabelView.setTextColor(getResources().getColor(R.color.evaluation_label_unSelect));
        }
    }

    /**
     * Rebinds the layout to a message. A status other than 0 or 1, a missing option, or an option
     * without labels leaves everything hidden after resetViews. With status 0 this reads
     * mEvaluationOptions, and with status 1 it reads mEvaluationResult.
     */
    public void notifyData(IMEvaluationCard1Msg cardMsg) {
        resetViews();
        inflater = LayoutInflater.from(getContext());
        this.cardMsg = cardMsg;
        BaseEvaluationOption go = null;
        ArrayList<String> selectLables = null;
        // status 1 shows the submitted result, status 0 the temporary selection
        if (cardMsg.mStatus == 1) {
            go = cardMsg.mEvaluationResult.mSelectOption;
        } else if (cardMsg.mStatus == 0) {
            // No temporary data, or a temporary option of -1, means nothing is picked yet, so the
            // card stays empty.
            if (cardMsg.mTemporary != null && cardMsg.mTemporary.mTemporaryOption != -1) {
                for (int j = 0; j < cardMsg.mEvaluationOptions.size(); j++) {
                    EvaluationOption eo = cardMsg.mEvaluationOptions.get(j);
                    if (eo.mIndex == cardMsg.mTemporary.mTemporaryOption) {
                        go = eo;
                        // Only this path has preselected labels. In the result path selectLables
                        // stays null and every label is drawn checked instead.
                        selectLables = cardMsg.mTemporary.mTemporaryLabels;
                        break;
                    }
                }
            } else {
                return;
            }
        }
        if (go == null || go.mLabels == null || go.mLabels.size() == 0) {
            return;
        }
        if (go.mLabels.size() == 1) {
            // Built in code rather than inflated: 110dp wide, 13sp text, 3dp top and bottom
            // padding, centred text.
            if (singleLabelView == null) {
                singleLabelView = new TextView(getContext());
                LayoutParams params = new LayoutParams(ScreenUtil.dip2px(getContext(), 110), LayoutParams.WRAP_CONTENT);
                singleLabelView.setBackgroundResource(R.drawable.gmacs_evaluation_label_unchecked);
                singleLabelView.setLayoutParams(params);
                singleLabelView.setTextSize(13);
                singleLabelView.setPadding(0, ScreenUtil.dip2px(getContext(), 3), 0, ScreenUtil.dip2px(getContext(), 3));
                singleLabelView.setGravity(Gravity.CENTER);
                labelStates.put(singleLabelView, 0);
                singleLabelView.setOnClickListener(clickListener);
                addView(singleLabelView);
            } else {
                singleLabelView.setVisibility(View.VISIBLE);
                singleLabelView.setBackgroundResource(R.drawable.gmacs_evaluation_label_unchecked);
            }
            String labelText = go.mLabels.get(0);
            singleLabelView.setText(labelText);
            // In the editable state the view starts unchecked and becomes checked only if its text
            // is in the saved temporary labels.
            if (cardMsg.mStatus == 0) {
                labelStates.put(singleLabelView, 0);
                singleLabelView.setOnClickListener(clickListener);
                if (selectLables != null && selectLables.contains(labelText)) {
                  singleLabelView.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                  labelStates.put(singleLabelView, 1);
                }
            } else if(cardMsg.mStatus == 1){
                // A submitted card shows its single label checked, using the selected text color.
                singleLabelView.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                singleLabelView.setTextColor(getResources().getColor(R.color.evaluation_label_select));
                singleLabelView.setFocusable(false);
            }

        } else {
            if (singleLabelView!=null){
                singleLabelView.setVisibility(GONE);
            }
            final int labelCount = go.mLabels.size();
            // Number of rows needed, rounded up: 5 labels give 5 % 2 + 5 / 2 = 1 + 2 = 3 rows.
            int rowCount = labelCount % 2 + labelCount / 2;
            // labelViews always holds two views per row, so this is the number of rows made so
            // far; for example, 6 views give 3 rows. Only the missing rows are inflated in the
            // loop below.
            int existedCount = labelViews.size() % 2 + labelViews.size() / 2;
            for (int i = existedCount; i < rowCount; i++) {
                //动态创建
                LinearLayout layoutItem = (LinearLayout) inflater.inflate(R.layout.gmacs_evalution_label_item, this, false);
                // Each row is attached to this layout at once, and its left and right labels are
                // appended to labelViews in that order to keep the 2i, 2i+1 pairing.
                addView(layoutItem);
                rowLayouts.add(layoutItem);
                TextView tv1 = layoutItem.findViewById(R.id.left_label);
                TextView tv2 = layoutItem.findViewById(R.id.right_label);
                labelViews.add(tv1);
                labelViews.add(tv2);
            }
            // Only the first rowCount rows are shown. Extra rows left from a larger earlier option
            // stay GONE from resetViews.
            for (int i = 0; i < rowCount; i++) {
                LinearLayout layout = rowLayouts.get(i);
                layout.setVisibility(View.VISIBLE);//显示
                TextView tv1 = labelViews.get(2 * i);
                TextView tv2 = labelViews.get(2 * i + 1);
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.VISIBLE);
                tv1.setBackgroundResource(R.drawable.gmacs_evaluation_label_unchecked);
                tv2.setBackgroundResource(R.drawable.gmacs_evaluation_label_unchecked);
                final String labelStr1 = go.mLabels.get(2 * i);
                tv1.setText(labelStr1);
                String labelStr2 = null;
                // With an odd count the last row has no right label. For 5 labels, row 2 would
                // need index 5, which is not below 5.
                boolean hasSecond = 2 * i + 1 < go.mLabels.size();
                if (hasSecond) {
                    labelStr2 = go.mLabels.get(2 * i + 1);
                    tv2.setText(labelStr2);
                }
                // Both views get the listener and state 0 even when the right one is unused. That
                // unused view is then made INVISIBLE, so it keeps its space in the row but cannot
                // be tapped.
                if (cardMsg.mStatus == 0) {
                    tv1.setOnClickListener(clickListener);
                    tv2.setOnClickListener(clickListener);
                    labelStates.put(tv1, 0);
                    labelStates.put(tv2, 0);

                    if (selectLables != null && selectLables.contains(labelStr1)) {
                        tv1.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                        tv1.setTextColor(getResources().getColor(R.color.evaluation_label_select));
                        labelStates.put(tv1, 1);
                    }
                    if (hasSecond) {
                        if (selectLables != null && selectLables.contains(labelStr2)) {
                            tv2.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                            tv2.setTextColor(getResources().getColor(R.color.evaluation_label_select));
                            labelStates.put(tv2, 1);
                        }
                    } else {
                        tv2.setVisibility(INVISIBLE);
                        tv2.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                } else if (cardMsg.mStatus == 1) {
                    // A submitted card draws every label of the chosen option as checked. No
                    // listeners are set here, and toggleLabel ignores taps while mStatus is 1.
                    tv1.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                    tv1.setTextColor(getResources().getColor(R.color.evaluation_label_select));
                    if (hasSecond) {
                        tv2.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                        tv2.setTextColor(getResources().getColor(R.color.evaluation_label_select));
                    } else {
                        tv2.setVisibility(INVISIBLE);
                        tv2.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            }
        }
    }

    /**
     * Flips one label between checked and unchecked, only for tracked views and only while the
     * card is not submitted. Labels are matched by their displayed text. Checking adds that text
     * to mTemporary.mTemporaryLabels without duplicates, and unchecking removes it.
     */
    private void toggleLabel(View v) {
        TextView tv = (TextView) v;
        if (labelStates.containsKey(tv) && cardMsg.mStatus != 1) {
            String labelText = tv.getText().toString();
            Integer oldS = labelStates.get(tv);
            if (oldS == 0) {
                tv.setBackgroundResource(R.drawable.gmacs_evaluation_label_checked);
                tv.setTextColor(getResources().getColor(R.color.evaluation_label_select));
                labelStates.put(tv, 1);
                // Creates the temporary holder or its list when absent, so the first tap on a
                // fresh card has a list to write to.
                if (cardMsg.mTemporary != null) {
                    if (cardMsg.mTemporary.mTemporaryLabels == null) {
                        cardMsg.mTemporary.mTemporaryLabels = new ArrayList<>();
                    }
                } else {
                    cardMsg.mTemporary = new EvaluationCard1Temporary();
                    cardMsg.mTemporary.mTemporaryLabels = new ArrayList<>();
                }
                if (!cardMsg.mTemporary.mTemporaryLabels.contains(labelText)) {
                    cardMsg.mTemporary.mTemporaryLabels.add(labelText);
                }
            } else {
                tv.setBackgroundResource(R.drawable.gmacs_evaluation_label_unchecked);
                tv.setTextColor(getResources().getColor(R.color.evaluation_label_unSelect));
                labelStates.put(tv, 0);
                if (cardMsg.mTemporary != null && cardMsg.mTemporary.mTemporaryLabels != null && cardMsg.mTemporary.mTemporaryLabels.contains(labelText)) {
                    cardMsg.mTemporary.mTemporaryLabels.remove(labelText);
                }
            }
        }
    }
}
