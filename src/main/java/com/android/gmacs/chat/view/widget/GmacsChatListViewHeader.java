/*
 * Wraps one inflated RelativeLayout header and exposes its current height, its child gravity, and
 * a way to set its height.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.gmacs.R;

public class GmacsChatListViewHeader extends LinearLayout {

    private RelativeLayout header;

    public GmacsChatListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    public GmacsChatListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context){
        // Inflated with this layout as parent but not attached, so the header gets LinearLayout
        // params from XML. The cast in setVisibleHeight relies on that.
        header = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.gmacs_chat_listview_header, this, false);
        addView(header);
    }

    public int getVisibleHeight() {
        return header.getHeight();
    }

    public void setProgressbarGravity(int gravity){
        header.setGravity(gravity);
    }

    /**
     * Negative heights are clamped to 0. The new height takes effect on the next layout pass.
     */
    public void setVisibleHeight(int height) {
        if (height < 0) height = 0;
        LinearLayout.LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
    }
}
