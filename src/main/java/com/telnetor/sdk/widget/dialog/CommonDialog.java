/*
 * Builds a general-purpose dialog with an optional icon, a message and up to two buttons, cancel
 * and enter, separated by a divider view. Builder setters change the inflated views at once and
 * record in mShowCancel and mShowEnter which buttons were given text. create() reads those flags
 * to hide unused buttons, so every setter must be called before create().
 */
package com.telnetor.sdk.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetor.sdk.R;
import com.telnetor.sdk.base.utils.SizeUtils;

/**
 * 通用 Dialog
 *
 */
public class CommonDialog extends BaseDialog {

    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        private Context mContext;
        private View mContentView;
        /**
         * Both flags start false, so a button stays hidden unless one of its setter overloads is
         * called.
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
            mContentView = inflater.inflate(R.layout.pay58sdk_common_dialog, null);
            mIcon = (ImageView) mContentView.findViewById(R.id.iv_common_icon);
            mMessage = (TextView) mContentView.findViewById(R.id.tv_common_message);
            mCancel = (Button) mContentView.findViewById(R.id.btn_common_cancel);
            mEnter = (Button) mContentView.findViewById(R.id.btn_common_enter);
            mView = mContentView.findViewById(R.id.btn_common_line);
        }

        /**
         * Besides showing the icon, this resets the message's margins to 8dp above and 18dp below,
         * converted to pixels through SizeUtils. The cast requires the message's parent in the
         * layout to be a LinearLayout.
         */
        public Builder setIcon(int resId) {
            mIcon.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMessage.getLayoutParams();
            params.setMargins(0,
                    SizeUtils.dp2px(mContext.getApplicationContext(), 8.0F),
                    0,
                    SizeUtils.dp2px(mContext.getApplicationContext(), 18.0F));
            // Setting the params back makes the view apply the new margins.
            mMessage.setLayoutParams(params);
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
         * One listener serves both buttons, so it tells them apart by the clicked view's id,
         * btn_common_cancel or btn_common_enter.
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

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(mContext, R.style.BaseDialog);
            dialog.setOnCancelListener(mOnCancelListener);
            // The dialog stays cancelable by the back key, which triggers mOnCancelListener, while
            // touches outside the window do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mContentView);
            dialog.setCancelable(true);
            // The divider is hidden whenever either button is missing, so it shows only when both
            // were configured. For example, calling only setEnterButton leaves the enter button
            // visible and hides both the cancel button and the divider.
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
