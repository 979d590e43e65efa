/*
 * Each call to notifyData keeps the card and rebuilds every row, and each row's stars come from
 * scoreOf. A tap on a star goes to onStarClicked, which writes the choice into the card's
 * temporary map. It then asks the listener to redraw, or calls notifyData itself when no listener
 * is set. Both the rows and the click path read the same cardMsg, so notifyData must run before a
 * tap can change anything.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUtils;
import com.common.gmacs.msg.data.IMEvaluationCard2Msg;
import com.common.gmacs.parse.evaluation.BaseEvaluationDimension;
import com.common.gmacs.parse.evaluation.EvaluationCard2Temporary;
import com.common.gmacs.parse.evaluation.EvaluationDimensionResult;

/**
 * The dimensions of an evaluation card (second kind), one row each: the dimension's title and five
 * stars. While the card is open (status 0) a tapped star scores its dimension (stored zero-based
 * in the card's temporary map by dimension index); afterwards the submitted scores show.
 */
public class DimensionLayout extends LinearLayout {

    /**
     * Stars per row, so zero-based scores run from 0 to 4 and -1 means no star is lit.
     */
    public static final int STARS = 5;
    /**
     * Set by notifyData and read by scoreOf and onStarClicked; onStarClicked does nothing while it
     * is null.
     */
    private IMEvaluationCard2Msg cardMsg;
    /**
     * Optional: when it is null, a tap redraws this view directly through notifyData.
     */
    private IEvaluationViewListener listener;

    public DimensionLayout(Context context) {
        this(context, null);
    }

    public DimensionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dimension rows stack from top to bottom.
        setOrientation(VERTICAL);
    }

    public void setListener(IEvaluationViewListener listener) {
        this.listener = listener;
    }

    public void notifyData(IMEvaluationCard2Msg msg) {
        // Must be stored before the rows are built, because scoreOf reads cardMsg rather than msg.
        cardMsg = msg;
        // Clears the old rows so a repeated call replaces them instead of adding a second set.
        removeAllViews();
        for (BaseEvaluationDimension dimension : msg.mDimensions) {
            addView(buildRow(dimension, scoreOf(dimension)));
        }
    }

    /**
     * The zero-based score shown for the dimension, -1 for none.
     */
    int scoreOf(BaseEvaluationDimension dimension) {
        // On an open card the score comes from the temporary map, keyed by dimension index; a
        // missing map or entry gives -1.
        if (cardMsg.mStatus == 0) {
            EvaluationCard2Temporary temporary = cardMsg.mTemporary;
            Integer score = temporary == null ? null : temporary.mTemporaryHashMap.get(dimension.mIndex);
            return score == null ? -1 : score;
        }
        if (cardMsg.mEvaluationResult != null) {
            for (EvaluationDimensionResult result : cardMsg.mEvaluationResult.mDimensions) {
                if (result.mIndex == dimension.mIndex) {
                    // Submitted scores are one-based: a result of 3 becomes 2, which lights stars
                    // 0, 1 and 2.
                    return result.mScore - 1;
                }
            }
        }
        // No result, or no result with a matching index, leaves every star unlit.
        return -1;
    }

    private View buildRow(final BaseEvaluationDimension dimension, int score) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, GmacsUtils.dipToPixel(6), 0, GmacsUtils.dipToPixel(6));
        TextView title = new TextView(context);
        title.setText(dimension.mTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        title.setTextColor(Color.parseColor("#333333"));
        // The fixed 80dp title width lines up the stars of all rows under one another.
        row.addView(title, new LayoutParams(GmacsUtils.dipToPixel(80), LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < STARS; i++) {
            // A final copy of the loop index, captured by the click listener.
            final int star = i;
            ImageView starView = new ImageView(context);
            // Star i is lit when i <= score: a score of 2 lights three stars, and -1 lights none.
            starView.setImageResource(i <= score ? R.drawable.gmacs_star_select : R.drawable.gmacs_star_unselect);
            starView.setPadding(GmacsUtils.dipToPixel(4), 0, GmacsUtils.dipToPixel(4), 0);
            starView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every star gets a listener even on a submitted card; onStarClicked ignores
                    // taps unless the status is 0.
                    onStarClicked(dimension, star);
                }
            });
            row.addView(starView);
        }
        return row;
    }

    void onStarClicked(BaseEvaluationDimension dimension, int star) {
        // Ignores taps before any data arrives and once the card has left status 0.
        if (cardMsg == null || cardMsg.mStatus != 0) {
            return;
        }
        if (cardMsg.mTemporary == null) {
            // Creates the map on the first tap only.
            cardMsg.mTemporary = new EvaluationCard2Temporary();
        }
        // Replaces any earlier choice for this dimension with the zero-based star: tapping the
        // fourth star stores 3.
        cardMsg.mTemporary.mTemporaryHashMap.put(dimension.mIndex, star);
        // Either path ends in notifyData-style rebuilding, so the lit stars follow the new score.
        if (listener != null) {
            listener.refreshUI();
        } else {
            notifyData(cardMsg);
        }
    }
}
