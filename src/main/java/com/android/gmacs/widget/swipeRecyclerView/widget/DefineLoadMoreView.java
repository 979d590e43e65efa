/*
 * Implements SwipeRecyclerView.LoadMoreView as a 48 dp row with a 20 dp spinner and a grey
 * message. The list calls onLoading when it requests a page, and onLoadFinish or onLoadError when
 * the request ends. onWaitToLoadMore stores a listener, so that a tap on the row can start a load
 * itself. The row starts as GONE and takes no space until a state method shows it.
 */
package com.android.gmacs.widget.swipeRecyclerView.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.widget.swipeRecyclerView.SwipeRecyclerView;

/**
 * The end of a paged list: a spinner while loading, "no more" at the end, the error (tap to retry)
 * after a failure, "tap to load more" while waiting.
 */
public class DefineLoadMoreView extends LinearLayout implements SwipeRecyclerView.LoadMoreView, View.OnClickListener {

    private final ProgressBar progressBar;
    private final TextView messageView;
    private SwipeRecyclerView.LoadMoreListener loadMoreListener;

    public DefineLoadMoreView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GmacsUtils.dipToPixel(48)));
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        int size = GmacsUtils.dipToPixel(20);
        addView(progressBar, new LayoutParams(size, size));
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        messageView.setTextColor(Color.parseColor("#999999"));
        messageView.setPadding(GmacsUtils.dipToPixel(8), 0, 0, 0);
        addView(messageView);
        setOnClickListener(this);
        setVisibility(GONE);
    }

    @Override
    public void onLoading() {
        setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        messageView.setText("正在加载...");
    }

    @Override
    public void onLoadFinish(boolean dataEmpty, boolean hasMore) {
        // When no more data can come, the stored listener is dropped so taps do nothing. The
        // message tells an empty result apart from a list that has run out.
        if (!hasMore) {
            loadMoreListener = null;
            setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            messageView.setText(dataEmpty ? "暂无数据" : "没有更多数据了");
        } else {
            // INVISIBLE rather than GONE, so the row keeps its height while hidden.
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onWaitToLoadMore(SwipeRecyclerView.LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
        setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        messageView.setText("点击加载更多");
    }

    @Override
    public void onLoadError(int errorCode, String errorMessage) {
        setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        // A listener stored earlier by onWaitToLoadMore is kept, so a tap retries. The error text
        // is shown as given.
        messageView.setText(errorMessage);
    }

    @Override
    public void onClick(View v) {
        // A visible spinner marks a load in progress, and taps are ignored while it shows.
        // onLoading shows the spinner before the listener runs.
        if (loadMoreListener != null && progressBar.getVisibility() != VISIBLE) {
            onLoading();
            loadMoreListener.onLoadMore();
        }
    }
}
