/*
 * Adds a checkbox-and-protocol bar to the bottom of the activity's content FrameLayout and watches
 * global layout passes to detect the soft keyboard. The constructor attaches at once. refresh
 * renders the protocol text again through LoginProtocolController.parseCompact and hides the whole
 * bar when that text ends up not visible. The layout listener compares the height hidden below the
 * visible frame with a quarter of the root view's height and reports only changes of state.
 * release unregisters that listener and drops the activity and listener references.
 */
package com.dortefen.loginsdk.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The protocol line at the bottom of a login page (a checkbox and the protocols of the tips kind),
 * kept above the keyboard. Tells a listener when the keyboard shows or hides.
 */
public class FollowKeyboardProtocolController {
    /**
     * Action codes passed to keyboardListener.onAction.
     */
    public static final int KEYBOARD_SHOWN = 1;
    public static final int KEYBOARD_HIDDEN = 2;

    public interface keyboardListener {
        void onAction(int action);
    }

    private Activity activity;
    private final Bundle params;
    private final int tips;
    private LinearLayout bar;
    private CheckBox checkBox;
    private TextView protocolText;
    private keyboardListener listener;
    /**
     * Last reported keyboard state; it starts false, so a first layout pass without a keyboard
     * reports nothing.
     */
    private boolean keyboardShown;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public FollowKeyboardProtocolController(Activity activity, Bundle params, int tips) {
        this.activity = activity;
        // A null bundle becomes an empty one, so parseCompact always gets a bundle.
        this.params = params != null ? params : new Bundle();
        this.tips = tips;
        attach();
    }

    private void attach() {
        if (activity == null) {
            return;
        }
        final View content = activity.findViewById(android.R.id.content);
        // Without a FrameLayout nothing is attached and all views stay null, which makes refresh
        // and the checkbox methods no-ops.
        if (!(content instanceof FrameLayout)) {
            return;
        }
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(24, 8, 24, 24);
        checkBox = new CheckBox(activity);
        protocolText = new TextView(activity);
        // Hidden until parseCompact decides; refresh copies this visibility to the whole bar.
        protocolText.setVisibility(View.GONE);
        bar.addView(checkBox);
        bar.addView(protocolText);
        ((FrameLayout) content).addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Runs before the listener exists, so the bar's visibility is settled before the first
        // layout pass.
        refresh();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                // Height covered below the visible frame: root 2000 and visible bottom 1200 give
                // 800, which is over 500, so shown; a 100 px strip gives 100, so hidden.
                int hidden = content.getRootView().getHeight() - visible.bottom;
                boolean shown = hidden > content.getRootView().getHeight() / 4;
                if (shown != keyboardShown) {
                    keyboardShown = shown;
                    if (listener != null) {
                        listener.onAction(shown ? KEYBOARD_SHOWN : KEYBOARD_HIDDEN);
                    }
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Renders the protocols again; the line hides when there are none.
     */
    public void refresh() {
        if (protocolText == null) {
            return;
        }
        new LoginProtocolController().parseCompact(params, protocolText, tips);
        // When parseCompact leaves the text gone, the checkbox goes with it.
        bar.setVisibility(protocolText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public void setKeyboardListener(keyboardListener listener) {
        this.listener = listener;
    }

    /**
     * False when attach found no FrameLayout or when there are no protocols to show.
     */
    public boolean isProtocolVisible() {
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    /**
     * isProtocolShown, isChecked and setChecked only forward to the methods just above them.
     */
    public boolean isProtocolShown() {
        return isProtocolVisible();
    }

    public boolean isProtocolChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    public boolean isChecked() {
        return isProtocolChecked();
    }

    public void setProtocolChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    public void setChecked(boolean checked) {
        setProtocolChecked(checked);
    }

    /**
     * Only the layout listener is removed; the bar stays in the activity's layout and keeps its
     * views.
     */
    public void release() {
        if (activity != null && layoutListener != null) {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
        layoutListener = null;
        listener = null;
        activity = null;
    }
}
