/*
 * Shows a full-screen, translucent hint dialog with an optional title, message, text input or
 * custom view, and a cancel/confirm button pair. Views are bound in onCreate, so every setter and
 * getEditMsg must be called after show(). onCreate applies the message and button mode passed to
 * the constructor, then installs a cancel listener that only dismisses. Each text setter reveals
 * and fills its view only when given non-empty text, and can recolour it.
 */
package com.android.gmacs.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.gmacs.R;

public class GmacsHintDialog extends Dialog {


    private EditText editText;
    private TextView messageView;
    private TextView titleView;
    private Button cancelButton;
    private Button confirmButton;
    private String messageText;
    private ButtonMode buttonMode;
    private ViewGroup customViewContainer;
    private RelativeLayout messageLayout;
    private View middleLine;


    /**
     * The context must be an Activity: it is cast and set as the owner.
     */
    public GmacsHintDialog(@NonNull Context context) {
        super(context, R.style.publish_btn_dialog);
        setOwnerActivity((Activity) context);
    }

    /**
     * The message and mode are only stored here; onCreate applies them.
     */
    public GmacsHintDialog(@NonNull Context context, ButtonMode mode, String message) {
        super(context, R.style.publish_btn_dialog);
        messageText = message;
        buttonMode = mode;
        setOwnerActivity((Activity) context);
    }

    private void setDefaultCancelListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * 获取用户录入的消息
     *
     * @return 消息
     */
    public String getEditMsg() {
        // Reads the input view bound in onCreate, so it is available only after show().
        return editText.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.gmacs_hint_dialog_layout);
        // Covers the whole screen with a translucent dark backdrop, and outside taps don't cancel.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(false);
        editText = findViewById(R.id.et_gmacs_hint_msg);
        messageView = findViewById(R.id.tv_gmacs_hint_msg);
        titleView = findViewById(R.id.tv_gmacs_hint_title);
        cancelButton = findViewById(R.id.btn_gmacs_hint_cancel);
        confirmButton = findViewById(R.id.btn_gmacs_hint_confirm);
        middleLine = findViewById(R.id.gmacs_hint_middle_line);
        messageLayout = findViewById(R.id.rl_gmacs__hint_msg_layout);
        customViewContainer = findViewById(R.id.ll_gmacs_hint_custom_view);
        // An empty or null message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        }
        if (buttonMode != null) {
            setBtnMode(buttonMode);
        }
        // Installed last in onCreate, so a custom cancel listener has to be set after show() to
        // replace it.
        setDefaultCancelListener();
    }

    /**
     * ONLY_LEFT shows just cancel and ONLY_RIGHT just confirm. ALL, or null, shows both buttons
     * with the divider between them.
     */
    public void setBtnMode(ButtonMode mode) {
        if (mode == ButtonMode.ONLY_LEFT) {
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            middleLine.setVisibility(View.GONE);
        } else if (mode == ButtonMode.ONLY_RIGHT) {
            cancelButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            middleLine.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            middleLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null listener dismisses the dialog at once and keeps the current click listener.
     */
    public void setCancelListener(View.OnClickListener listener) {
        if (listener != null) {
            cancelButton.setOnClickListener(listener);
        } else {
            dismiss();
        }
    }

    /**
     * Same rule as setCancelListener, for the confirm button.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        if (listener != null) {
            confirmButton.setOnClickListener(listener);
        } else {
            dismiss();
        }
    }

    /**
     * Each call appends one more view to the container and hides the message area; null is
     * ignored.
     */
    public void setCostomLayout(View view) {
        if (view != null) {
            customViewContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            customViewContainer.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The one-argument setters keep the layout's colour.
     */
    public void setHintText(String hint) {
        setHintText(hint, null);
    }

    public void setTextMsg(String msg) {
        setTextMsg(msg, null);
    }

    public void setTitle(String title) {
        setTitle(title, null);
    }

    /**
     * An empty or null hint leaves the input as it was. Otherwise the input is made visible with
     * the hint.
     */
    public void setHintText(String hint, Color color) {
        if (!TextUtils.isEmpty(hint)) {
            editText.setVisibility(View.VISIBLE);
            editText.setHint(hint);
            if (color != null) {
                editText.setHintTextColor(color.toArgb());
            }
        }
    }

    public void setTextMsg(String msg, Color color) {
        if (!TextUtils.isEmpty(msg)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(msg);
            if (color != null) {
                messageView.setTextColor(color.toArgb());
            }
        }
    }

    public void setTitle(String title, Color color) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            if (color != null) {
                titleView.setTextColor(color.toArgb());
            }
        }
    }

    /**
     * Chooses which of the two buttons are visible; see setBtnMode.
     */
    public enum ButtonMode {
        ONLY_LEFT,
        ONLY_RIGHT,
        ALL
    }
}
