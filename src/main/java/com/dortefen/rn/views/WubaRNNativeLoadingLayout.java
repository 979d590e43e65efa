/*
 * Wraps a rotating loading view inflated from a layout and ties its animation to this layout's
 * visibility. Start and stop calls go to the child found by id, and every touch that reaches the
 * layout is consumed.
 */
package com.dortefen.rn.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortefen.rn.R;

public class WubaRNNativeLoadingLayout extends RelativeLayout implements
        IWubaRNLoadingAnimation {

    private IWubaRNLoadingAnimation loadingView;

    private static final int DEFAULT_STYLE = 1;
    private int style = DEFAULT_STYLE;

    public WubaRNNativeLoadingLayout(Context context) {
        this(context, null);
    }

    public WubaRNNativeLoadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WubaRNNativeLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.WubaRNNativeLoadingLayout);
        style = a.getInt(
                R.styleable.WubaRNNativeLoadingLayout_WubaRNNativeLoadingStyle,
                DEFAULT_STYLE);
        a.recycle();
        inflateLoadingView(context);

    }

    private void inflateLoadingView(Context context) {
        LayoutInflater inflate = LayoutInflater.from(context);
        // Inflated with this layout as parent but not attached, so the XML layout params of the
        // root apply before addView.
        View view = inflate.inflate(R.layout.rn_native_loading_view, this,
                false);
        // The view with this id must implement IWubaRNLoadingAnimation, or the cast throws
        // ClassCastException.
        loadingView = (IWubaRNLoadingAnimation) view
                .findViewById(R.id.rn_rotate_view);
        addView(view);
    }

    @Override
    public void startAnimation() {
        loadingView.startAnimation();
    }

    @Override
    public void stopAnimation() {
        loadingView.stopAnimation();
    }

    public void setText(String text) {
    }

    /**
     * Each call returns a new TextView that is not attached to this layout.
     */
    public TextView getTextView() {
        return new TextView(getContext());
    }

    @Override
    public void setVisibility(int visibility) {
        // The super call comes first, so the new visibility is in effect before the animation
        // starts or stops.
        super.setVisibility(visibility);
        switch (visibility) {
            case View.GONE:
            case View.INVISIBLE:
                stopAnimation();
                break;
            case View.VISIBLE:
                startAnimation();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so views behind the loading layout do not receive
        // them.
        return true;
    }


}
