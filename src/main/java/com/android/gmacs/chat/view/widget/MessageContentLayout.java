/*
 * RelativeLayout that takes every touch event away from its children while a flag is set.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MessageContentLayout extends RelativeLayout {

    private boolean msgCheckBoxVisible;

    public MessageContentLayout(Context context) {
        super(context);
    }

    public MessageContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the gesture to this layout's own onTouchEvent and cancels it for
        // the child that held it, so children get no touches while the flag is on.
        return msgCheckBoxVisible ? true : super.onInterceptTouchEvent(ev);
    }

    public void setMsgCheckBoxVisible(boolean msgCheckBoxVisible) {
        this.msgCheckBoxVisible = msgCheckBoxVisible;
    }
}
