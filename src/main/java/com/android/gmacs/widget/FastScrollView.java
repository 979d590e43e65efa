/*
 * A ScrollView that multiplies every fling velocity by a factor set from the current touch. The
 * factor is 8 when the finger has moved at least 30% of the screen height from the point where it
 * went down, and 2 otherwise.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.android.gmacs.utils.UIKitEnvi;

public class FastScrollView extends ScrollView {
    /**
     * Updated on each touch event and read by fling, so a fling uses the value from the most
     * recent event.
     */
    private int flingFactor = 2;
    private float downY;

    public FastScrollView(Context context) {
        super(context);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY * flingFactor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            // Example: a screen height of 2000 gives a threshold of 600. A 700-pixel drag selects
            // 8, and a 300-pixel drag selects 2.
            if (Math.abs(downY - ev.getY()) >= UIKitEnvi.screenHeight * 0.3f) {
                flingFactor = 8;
            } else {
                flingFactor = 2;
            }
        } else {
            downY = ev.getY();
        }
        // The factor is set before the base handler runs, so a fling started while handling this
        // event already uses it.
        return super.onTouchEvent(ev);
    }
}
