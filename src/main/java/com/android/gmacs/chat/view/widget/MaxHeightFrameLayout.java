/*
 * FrameLayout that limits its height to a maxHeight value read from XML. onMeasure rewrites the
 * height measure spec before passing it to FrameLayout, so children are measured against the
 * capped size.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.android.gmacs.R;

public class MaxHeightFrameLayout extends FrameLayout {

    /**
     * Maximum height in pixels from the maxHeight attribute. It stays 0 when the attribute is
     * absent or the one-argument constructor is used.
     */
    private float maxHeight = 0;

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout);
        // Looping over the set indexes reads only attributes present in XML. recycle comes after
        // the last read.
        final int count = arr.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = arr.getIndex(i);
            if (attr == R.styleable.MaxHeightFrameLayout_maxHeight) {
                // getDimension converts units such as dp into pixels.
                maxHeight = arr.getDimension(attr, 0);
            }
        }
        arr.recycle();
    }

    public MaxHeightFrameLayout(@NonNull Context context) {
        super(context);
    }

    public MaxHeightFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeightMode  = MeasureSpec.getMode(heightMeasureSpec);
        // This local shadows the field: this.maxHeight below is the limit, and the local is the
        // size being capped.
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // In every mode the given size is capped and the mode is kept, except that UNSPECIFIED
        // becomes AT_MOST maxHeight, e.g. AT_MOST 800 with maxHeight 500 becomes AT_MOST 500.
        if(maxHeightMode  == MeasureSpec.EXACTLY){
            if(maxHeight  > this.maxHeight){
                // The cast drops any fractional pixels of the limit.
                maxHeight  = (int) this.maxHeight;
            }
        }
        if(maxHeightMode  == MeasureSpec.UNSPECIFIED){
            maxHeight  = (int) this.maxHeight;
            maxHeightMode  = MeasureSpec.AT_MOST;
        }
        if(maxHeightMode  == MeasureSpec.AT_MOST){
            if(maxHeight  > this.maxHeight){
                maxHeight  = (int) this.maxHeight;
            }
        }

        // The rebuilt spec replaces the one given by the parent, so FrameLayout measures within
        // the cap.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, maxHeightMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
