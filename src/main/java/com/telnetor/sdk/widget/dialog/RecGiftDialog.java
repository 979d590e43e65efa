/*
 * Builds a dialog showing a message, two labelled money amounts, a tip line, and cancel and
 * continue buttons. It extends Dialog directly rather than BaseDialog, though create() still
 * applies the R.style.BaseDialog theme. The Builder inflates the layout once and each setter
 * writes into its views immediately. create() only wraps that view, so both buttons always stay
 * visible as laid out.
 */
package com.telnetor.sdk.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnetor.sdk.R;

public class RecGiftDialog extends Dialog {

    public RecGiftDialog(Context context) {
        super(context);
    }

    public RecGiftDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public RecGiftDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        private Context mContext;
        /**
         * Single content view shared by every setter and by create().
         */
        private View mContentView;
        private DialogInterface.OnCancelListener mOnCancelListener;

        private TextView mMessage;
        private TextView mCountMsg;
        private TextView mGiftCount;
        private TextView mVipTip;
        private TextView mRecMoney;
        private TextView mGiftMoney;
        private Button mCancel;
        private Button mEnter;

        public Builder(Context context) {
            mContext = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            mContentView = inflater.inflate(R.layout.pay58sdk_rec_gift_dialog, null);
            mMessage = (TextView) mContentView.findViewById(R.id.rec_gift_vip_msg);
            mCountMsg = (TextView) mContentView.findViewById(R.id.rec_gift_count_msg);
            mGiftCount = (TextView) mContentView.findViewById(R.id.rec_gift_gift_count_msg);
            mVipTip = (TextView) mContentView.findViewById(R.id.rec_gift_vip_tip);
            mRecMoney = (TextView) mContentView.findViewById(R.id.tv_rec_money);
            mGiftMoney = (TextView) mContentView.findViewById(R.id.tv_rec_gift);
            mCancel = (Button) mContentView.findViewById(R.id.btn_rec_gift_cancel);
            mEnter = (Button) mContentView.findViewById(R.id.btn_rec_gift_continue);
        }

        public Builder setMessage(String message) {
            // Null or empty text is skipped, so the text from the layout stays. The label and tip
            // setters below follow the same rule.
            if (!TextUtils.isEmpty(message)) {
                mMessage.setText(message);
            }
            return this;
        }

        /**
         * Unlike the String overload, the resource id is applied without any check.
         */
        public Builder setMessage(int resId) {
            mMessage.setText(resId);
            return this;
        }

        public Builder setRecMoneyTag(String name) {
            if (!TextUtils.isEmpty(name)) {
                mCountMsg.setText(name);
            }
            return this;
        }

        public Builder setGiftMoneyTag(String name) {
            if (!TextUtils.isEmpty(name)) {
                mGiftCount.setText(name);
            }
            return this;
        }

        public Builder setVipTips(String tips) {
            if (!TextUtils.isEmpty(tips)) {
                mVipTip.setText(tips);
            }
            return this;
        }

        /**
         * The button and money setters apply their argument without any check, so passing null
         * clears the text.
         */
        public Builder setCancelButton(int resId) {
            mCancel.setText(resId);
            return this;
        }

        public Builder setCancelButton(String name) {
            mCancel.setText(name);
            return this;
        }

        public Builder setEnterButton(int resId) {
            mEnter.setText(resId);
            return this;
        }

        public Builder setEnterButton(String name) {
            mEnter.setText(name);
            return this;
        }

        /**
         * The amount is shown exactly as passed, so any formatting must happen in the caller.
         */
        public Builder setRecMoney(String money) {
            mRecMoney.setText(money);
            return this;
        }

        public Builder setGiftMoney(String money) {
            mGiftMoney.setText(money);
            return this;
        }

        /**
         * The same listener is attached to cancel and continue, so it must compare the clicked
         * view's id with btn_rec_gift_cancel or btn_rec_gift_continue.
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

        public RecGiftDialog create() {
            // Each call makes a new dialog around the same mContentView built in the constructor.
            RecGiftDialog dialog = new RecGiftDialog(mContext, R.style.BaseDialog);
            // Cancelling by the back key reaches mOnCancelListener, while outside touches are
            // ignored because setCanceledOnTouchOutside is false.
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mContentView);
            dialog.setCancelable(true);
            return dialog;
        }

    }

}
