/*
 * A full-size frame holding a centered box with a spinner and a white text on dark translucent
 * black. It starts hidden; stateToLoading makes the frame visible, and because the frame is
 * clickable it takes the touches meant for the page beneath, while stateToNormal hides it again.
 * Clicks on the frame are passed to the listener when one is set.
 */
package com.dortefen.loginsdk.views.base;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading overlay of the SDK pages: hidden normally; while loading it covers the page (taking
 * its clicks) with a spinner and an optional text.
 */
public class RequestLoadingView extends FrameLayout {

    public interface OnButClickListener {
        void onClick(View view);
    }

    private final TextView textView;
    private OnButClickListener listener;

    public RequestLoadingView(Context context) {
        this(context, null);
    }

    public RequestLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Alpha 0xCC is 204 of 255, so the box is about 80% opaque black.
        box.setBackgroundColor(0xCC000000);
        box.setPadding(40, 40, 40, 40);
        box.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        box.addView(textView);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Clickable so the visible overlay consumes touches even when no listener is set.
        setClickable(true);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * null makes the overlay only swallow clicks.
     */
    public void setOnButClickListener(OnButClickListener listener) {
        this.listener = listener;
    }

    public void stateToLoading() {
        stateToLoading(null);
    }

    public void stateToLoading(String text) {
        // Null shows as empty text, and both null and empty hide the text view, e.g.
        // stateToLoading("") shows the spinner alone.
        textView.setText(text == null ? "" : text);
        textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        setVisibility(VISIBLE);
    }

    public void stateToNormal() {
        setVisibility(GONE);
    }

    public boolean isLoading() {
        // Loading is read from the frame's own visibility, with no separate flag, so any outside
        // setVisibility changes it too.
        return getVisibility() == VISIBLE;
    }
}
