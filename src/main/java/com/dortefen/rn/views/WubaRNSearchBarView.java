/*
 * A search bar holding one inflated TextView whose text and colour are set from outside.
 */
package com.dortefen.rn.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortefen.rn.R;

public class WubaRNSearchBarView extends LinearLayout {

    TextView searchText;

    public WubaRNSearchBarView(Context context) {
        this(context, null);
    }

    public WubaRNSearchBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WubaRNSearchBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflated without a parent, so the root's XML layout params are ignored and addView
        // applies LinearLayout's default params.
        View view = inflate(context, R.layout.rn_search_bar_layout, null);
        searchText = view.findViewById(R.id.search_text);
        addView(view);
    }

    public void setText(String textString) {
        searchText.setText(textString);
    }

    public void setTextColorBySearchKey(boolean isUserSearchKey) {
        // Dark grey for a user's own search key, light grey otherwise.
        String colorString = isUserSearchKey ? "#333333" : "#c8c8c8";
        searchText.setTextColor(Color.parseColor(colorString));
    }
}
