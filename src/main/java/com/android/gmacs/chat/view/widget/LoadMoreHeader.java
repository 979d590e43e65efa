/*
 * Animated header that grows to a loading height, reports when it has fully opened, and shrinks
 * back to zero. start and stop each replace any running animation with an ObjectAnimator on the
 * visibleHeight property, which calls setVisibleHeight on every frame. setVisibleHeight resizes
 * the header and hides its content at height 0. getVisibleHeight reports 0 while the content is
 * hidden, so a new animation starts from what is on screen.
 */
package com.android.gmacs.chat.view.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.IPaging;

/**
 * load more的header view
 */

public class LoadMoreHeader extends LinearLayout {
    private RelativeLayout headerLayout;
    private View contentView;

    /**
     * At most one animation runs at a time, because start and stop cancel the previous one.
     */
    private ObjectAnimator animator;
    /**
     * Set only while a start animation is pending. stop clears it so that no load is reported
     * after closing.
     */
    private IPaging.LoadMoreListener loadMoreListener;
    /**
     * Target height for start, read once from max_loading_progress_bar_height.
     */
    private int loadingHeight;

    public LoadMoreHeader(Context context) {
        super(context);
        initView(context);
    }

    public LoadMoreHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public int getVisibleHeight() {
        if (contentView.getVisibility() == View.GONE){
            return 0;
        }
        return headerLayout.getHeight();
    }

    public void setProgressbarGravity(int gravity){
        headerLayout.setGravity(gravity);
    }

    @Keep
    public void setVisibleHeight(int height) {
        if (height < 0) height = 0;
        if (height > 0) {
            if (contentView.getVisibility() == View.GONE){
                contentView.setVisibility(View.VISIBLE);
            }
        }else{
            contentView.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams lp = (LayoutParams) headerLayout.getLayoutParams();
        lp.height = height;
        headerLayout.setLayoutParams(lp);
    }

    public void start(IPaging.LoadMoreListener listener) {
        // Cleared before cancelling, because Animator.cancel also calls onAnimationEnd on the old
        // animation, and that callback reads this field. Clearing it first stops the old animation
        // from reporting a load.
        loadMoreListener = null;
        int toHeight = getVisibleHeight();
        if (animator != null) animator.cancel();
        loadMoreListener = listener;
        // Animates from the current height, for example 40px partway through a collapse, up to
        // loadingHeight over 300ms.
        animator = ObjectAnimator.ofInt(this, "visibleHeight", new int[] { toHeight, loadingHeight });
        animator.setDuration(300).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public void stop() {
        int normalHeight = 0;
        int toHeight = getVisibleHeight();
        // Cleared before the cancel for the same reason as in start.
        loadMoreListener = null;
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofInt(this, "visibleHeight", new int[] { toHeight,normalHeight });
        animator.setDuration(300).setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void initView(Context context){
        headerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.wchat_chat_listview_header, this, false);
        addView(headerLayout);
        contentView = findViewById(R.id.wchat_chat_listview_header_content);
        headerLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        loadingHeight = getResources().getDimensionPixelOffset(R.dimen.max_loading_progress_bar_height);
    }
}
