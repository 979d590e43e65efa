/*
 * The two text lines are created in code once, at construction, and notifyData only refills them.
 * The hint line collapses whenever there is no hint.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.utils.GmacsUtils;

/**
 * Head of an evaluation card: its title and, while the card can still be filled in, a hint line.
 */
public class EvaluationCardTitleLayout extends LinearLayout {

    /**
     * Both views are final, created in the constructor and reused by every notifyData call.
     */
    private final TextView titleView;
    private final TextView hintView;

    public EvaluationCardTitleLayout(Context context) {
        this(context, null);
    }

    public EvaluationCardTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Added first, so the title sits above the hint in this vertical layout.
        addView(titleView);
        hintView = new TextView(context);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        hintView.setTextColor(Color.parseColor("#999999"));
        // The top padding keeps the hint 4dp below the title.
        hintView.setPadding(0, GmacsUtils.dipToPixel(4), 0, 0);
        addView(hintView);
    }

    /**
     * An empty hint hides the hint line.
     */
    public void notifyData(String title, String hint) {
        titleView.setText(title);
        hintView.setText(hint);
        // GONE rather than INVISIBLE, so a null or "" hint takes no space.
        hintView.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }
}
