/*
 * Builds a dialog from the request-failure layout with an icon, a message, and optional cancel and
 * enter buttons divided by a line view. Builder setters update the views immediately and record
 * which buttons received text. create() hides the rest and returns a new SimpleDialog themed with
 * R.style.BaseDialog, reusing the one content view.
 */
package com.telnetor.sdk.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetor.sdk.R;

/**
 * 简易 Dialog
 *
 */
public class SimpleDialog extends BaseDialog {

    public SimpleDialog(Context context) {
        super(context);
    }

    public SimpleDialog(Context context, int theme) {
        super(context, theme);
    }

    public SimpleDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        private Context mContext;
        private View mContentView;
        /**
         * Both flags start false, so a button appears only if one of its setter overloads is
         * called before create().
         */
        private boolean mShowCancel;
        private boolean mShowEnter;
        private DialogInterface.OnCancelListener mOnCancelListener;

        private ImageView mIcon;
        private TextView mMessage;
        private Button mCancel;
        private Button mEnter;
        private View mView;

        public Builder(Context context) {
            mContext = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            mContentView = inflater.inflate(R.layout.pay58sdk_request_fail_dialog, null);
            mIcon = (ImageView) mContentView.findViewById(R.id.iv_simple_icon);
            mMessage = (TextView) mContentView.findViewById(R.id.tv_simple_message);
            mCancel = (Button) mContentView.findViewById(R.id.btn_simple_cancel);
            mEnter = (Button) mContentView.findViewById(R.id.btn_simple_enter);
            mView = mContentView.findViewById(R.id.btn_simple_line);
        }

        /**
         * Only the image is replaced; the icon's visibility and the message's margins keep their
         * values from the layout.
         */
        public Builder setIcon(int resId) {
            mIcon.setImageResource(resId);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage.setText(message);
            return this;
        }

        public Builder setMessage(int resId) {
            mMessage.setText(resId);
            return this;
        }

        public Builder setMessageGravity(int gravity) {
            mMessage.setGravity(gravity);
            return this;
        }

        /**
         * Setting text also marks the button for display, and the String and resource overloads
         * behave the same.
         */
        public Builder setCancelButton(int resId) {
            mShowCancel = true;
            mCancel.setText(resId);
            return this;
        }

        public Builder setCancelButton(String name) {
            mShowCancel = true;
            mCancel.setText(name);
            return this;
        }

        public Builder setEnterButton(int resId) {
            mShowEnter = true;
            mEnter.setText(resId);
            return this;
        }

        public Builder setEnterButton(String name) {
            mShowEnter = true;
            mEnter.setText(name);
            return this;
        }

        /**
         * Both buttons share this listener, which must tell them apart by view id,
         * btn_simple_cancel or btn_simple_enter.
         */
        public Builder setOnClickListener(View.OnClickListener listener) {
            mCancel.setOnClickListener(listener);
            mEnter.setOnClickListener(listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public SimpleDialog create() {
            SimpleDialog dialog = new SimpleDialog(mContext, R.style.BaseDialog);
            dialog.setOnCancelListener(mOnCancelListener);
            // Back-key cancelling stays enabled and reaches mOnCancelListener, but touches outside
            // the window do not close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mContentView);
            dialog.setCancelable(true);
            // The line is hidden if either button is missing. With only setCancelButton called,
            // the cancel button shows while the enter button and the line are hidden. The flags
            // are read only here, so setters called after create() do not bring hidden views back.
            if (!mShowCancel) {
                mCancel.setVisibility(View.GONE);
                mView.setVisibility(View.GONE);
            }
            if (!mShowEnter) {
                mEnter.setVisibility(View.GONE);
                mView.setVisibility(View.GONE);
            }
            return dialog;
        }
    }

}
