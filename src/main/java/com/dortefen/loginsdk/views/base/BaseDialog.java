/*
 * An AppCompatDialog without a window title. Builder creates it in one of two forms: a caller's
 * content view as is, or a vertical layout of an optional title, an optional message and a
 * right-aligned button row. Builder fields are read only in create, so setters called afterwards
 * do not change a dialog already made. onBackPressed lets an OnBackListener consume the press
 * before the default handling runs.
 */
package com.dortefen.loginsdk.views.base;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.dortefen.loginsdk.external.OnBackListener;

/**
 * The SDK's dialog: either a content view, or a title, message and up to two buttons. A back press
 * goes to the OnBackListener first.
 */
public class BaseDialog extends AppCompatDialog {
    /**
     * Optional; when its onBack returns true, the press is consumed and the dialog stays open.
     */
    private OnBackListener backListener;

    public BaseDialog(Context context) {
        super(context);
    }

    public void setOnBackListener(OnBackListener listener) {
        this.backListener = listener;
    }

    @Override
    public void onBackPressed() {
        // When the listener is absent or returns false, super.onBackPressed cancels a cancelable
        // dialog, which fires any cancel listener.
        if (backListener != null && backListener.onBack()) {
            return;
        }
        super.onBackPressed();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View contentView;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public BaseDialog create() {
            final BaseDialog dialog = new BaseDialog(context);
            // Must come before setContentView, because a window feature cannot be requested once
            // content is set.
            dialog.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            // With a content view, the title, message and buttons are ignored and no button wiring
            // happens.
            if (contentView != null) {
                dialog.setContentView(contentView);
                return dialog;
            }
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(48, 48, 48, 24);
            // A null part is left out, but an empty string still adds its view.
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(18);
                titleView.setGravity(Gravity.CENTER);
                root.addView(titleView);
            }
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setPadding(0, 24, 0, 24);
                root.addView(messageView);
            }
            // The row is added even with no buttons; buttons appear negative then positive, so
            // cancel sits left of confirm.
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            root.addView(buttons);
            dialog.setContentView(root);
            return dialog;
        }

        private void addButton(final BaseDialog dialog, LinearLayout parent, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            // A null text means that button was never set, so it is skipped.
            if (text == null) {
                return;
            }
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener, the click only calls it and the listener decides whether to
                    // dismiss; without one, the button just dismisses. which is BUTTON_NEGATIVE or
                    // BUTTON_POSITIVE, so one listener can tell them apart.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            parent.addView(button);
        }
    }
}
