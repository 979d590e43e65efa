/*
 * Builds the loading dialog through a Builder. The Builder's constructor inflates the layout once
 * and keeps the message view, setMessage changes that view in place, and create puts the same view
 * into a new themed dialog. Call create only once per Builder, because Android rejects a content
 * view that already has a parent.
 */
package com.telnetor.sdk.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnetor.sdk.R;

/**
 * 加载中弹窗：进度圈加一行文字。Not cancelable, so it stays until the page dismisses it.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context mContext;
        private View mContentView;
        private TextView mMessage;

        public Builder(Context context) {
            mContext = context;
            mContentView = LayoutInflater.from(context).inflate(R.layout.pay58sdk_loading_dialog, null);
            mMessage = (TextView) mContentView.findViewById(R.id.pay58sdk_loading_message);
        }

        /**
         * An empty message hides the text line.
         */
        public Builder setMessage(String message) {
            mMessage.setText(message);
            // TextUtils.isEmpty treats null and "" alike, so either one hides the line. The dialog
            // shows this same view, so calling setMessage after create still changes the text on
            // screen.
            mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(mContext, R.style.BaseDialog);
            dialog.setContentView(mContentView);
            // Both the back key and a touch outside are ignored, so only a dismiss call from code
            // closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
