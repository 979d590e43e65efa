/*
 * A text view that changes touch handling only when its text is Spannable and contains at least
 * one ClickableSpan. It records the time of each ACTION_DOWN. An ACTION_UP that comes after more
 * than the system long-press timeout returns true without reaching the base class; all other
 * events go to the base class as usual.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {
    /**
     * Read once when the class loads, and shared by every instance.
     */
    private static final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private long downTime;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence content = getText();
        if (null == content) {
            return super.onTouchEvent(event);
        }
        if (content instanceof Spannable) {
            Spannable spans = (Spannable) content;
            // Searches the whole text, so any clickable span anywhere turns on the timing.
            ClickableSpan[] clickableSpans = spans.getSpans(0, spans.length(), ClickableSpan.class);
            if (null == clickableSpans || clickableSpans.length == 0) {
                return super.onTouchEvent(event);
            }
            // A release after a long press is consumed so the span is not clicked
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: with a 500 ms timeout, a release 700 ms after the press returns true,
                // and the base handler never sees that ACTION_UP.
                if (System.currentTimeMillis() - downTime > longPressTimeout) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
