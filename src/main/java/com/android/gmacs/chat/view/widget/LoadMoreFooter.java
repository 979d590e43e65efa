/*
 * Holds the same inflated loading layout as LoadMoreHeader, at a fixed height and centred
 * horizontally. hide and show toggle only the inner content view.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.gmacs.R;

public class LoadMoreFooter extends LinearLayout {

    private View contentView;

    public LoadMoreFooter(Context context) {
        super(context);
        initView(context);
    }

    public LoadMoreFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context){
        RelativeLayout header = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.wchat_chat_listview_header, this, false);
        addView(header);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        //手动设置头部高度
        LayoutParams layoutParams = (LayoutParams) header.getLayoutParams();
        // The cast works because the header was inflated with this layout as parent, which gives
        // it LinearLayout params.
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.max_loading_progress_bar_height);
        header.setLayoutParams(layoutParams);
        // Looked up after addView so the search covers the inflated header.
        contentView = findViewById(R.id.wchat_chat_listview_header_content);
    }

    /**
     * Only the content is hidden. The header keeps its fixed height, so its empty space stays in
     * place.
     */
    public void hide() {
        contentView.setVisibility(View.GONE);
    }

    public void show() {
        contentView.setVisibility(View.VISIBLE);
    }
}
