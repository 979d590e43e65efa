/*
 * Builds a dialog with a message and a single enter button. The Builder inflates the layout once,
 * and setMessage and setOnClickListener act on its views directly. create() then places that view
 * in a new RecLimitDialog themed with R.style.BaseDialog.
 */
package com.telnetor.sdk.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnetor.sdk.R;

public class RecLimitDialog extends Dialog {

    public RecLimitDialog(Context context) {
        super(context);
    }

    public RecLimitDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public RecLimitDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        private Context mContext;
        private View mContentView;
        private DialogInterface.OnCancelListener mOnCancelListener;

        private TextView mMessage;
        private Button mEnter;

        public Builder(Context context) {
            mContext = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the view is attached only when create() sets it as
            // content.
            mContentView = inflater.inflate(R.layout.pay58sdk_rec_limit_dialog, null);
            mMessage = (TextView) mContentView.findViewById(R.id.tv_message);
            mEnter = (Button) mContentView.findViewById(R.id.btn_enter);
        }

        public Builder setMessage(String message) {
            mMessage.setText(message);
            return this;
        }

        /**
         * Only the enter button gets this listener, and it stays without one if this is never
         * called.
         */
        public Builder setOnClickListener(View.OnClickListener listener) {
            mEnter.setOnClickListener(listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public RecLimitDialog create() {
            RecLimitDialog dialog = new RecLimitDialog(mContext, R.style.BaseDialog);
            // Back-key cancels reach mOnCancelListener. Unlike the sibling dialogs,
            // setCanceledOnTouchOutside is not called, so outside-touch behaviour is left to the
            // dialog's defaults.
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setContentView(mContentView);
            dialog.setCancelable(true);
            return dialog;
        }

    }

}
