/*
 * Builds a result dialog in code each time stateToResult is called: a title, a message and a left
 * and a right button stacked vertically, shown in a BaseDialog with the stored back listener. Only
 * one dialog is held at a time, because stateToResult first runs stateToNormal, which dismisses
 * and drops the previous one. Button clicks reach the OnButClickListener with the state read at
 * click time and a null payload. The back listener, unlike the button listener, is handed to the
 * dialog when it is created.
 */
package com.dortefen.loginsdk.views.base;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortefen.loginsdk.external.OnBackListener;

/**
 * A dialog that shows a result with two buttons (stateToResult) and is hidden otherwise.
 */
public class RequestLoadingDialog {

    public enum State {
        NORMAL, LOADING, RESULT
    }

    public interface OnButClickListener {
        void onLeft(State state, Object payload);

        void onRight(State state, Object payload);
    }

    private final Context context;
    private OnButClickListener listener;
    private OnBackListener backListener;
    private BaseDialog dialog;
    /**
     * Starts as NORMAL; stateToResult sets RESULT and stateToNormal resets it.
     */
    private State state = State.NORMAL;

    public RequestLoadingDialog(Context context) {
        this.context = context;
    }

    public void setOnButClickListener(OnButClickListener listener) {
        this.listener = listener;
    }

    public void setBackListener(OnBackListener listener) {
        this.backListener = listener;
    }

    public State getState() {
        return state;
    }

    public void stateToResult(String title, String msg, String left, String right) {
        // Dismisses any dialog still showing, so a second call replaces the first instead of
        // stacking two on screen.
        stateToNormal();
        state = State.RESULT;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // These values are raw pixels, not dp, so the spacing differs with screen density.
        root.setPadding(48, 48, 48, 24);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        root.addView(titleView);
        TextView msgView = new TextView(context);
        msgView.setText(msg);
        root.addView(msgView);
        LinearLayout buttons = new LinearLayout(context);
        Button leftButton = new Button(context);
        leftButton.setText(left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener field and state are read at click time, so a listener set after
                    // the dialog opened still gets the click, with RESULT unless stateToNormal ran
                    // meanwhile.
                    listener.onLeft(state, null);
                }
            }
        });
        Button rightButton = new Button(context);
        rightButton.setText(right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRight(state, null);
                }
            }
        });
        buttons.addView(leftButton);
        buttons.addView(rightButton);
        root.addView(buttons);
        dialog = new BaseDialog.Builder(context).setContentView(root).create();
        // The back listener is copied in now; a later setBackListener affects only the next
        // dialog.
        dialog.setOnBackListener(backListener);
        dialog.show();
    }

    public void stateToNormal() {
        state = State.NORMAL;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when it was not showing, so isShowing returns false until the next
        // stateToResult.
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void onDestroy() {
        stateToNormal();
    }
}
