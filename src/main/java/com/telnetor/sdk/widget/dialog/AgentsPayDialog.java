/*
 * Builds a dialog showing a message and agent details (name, contacts, landline and cell phone)
 * with one cancel button. The Builder inflates the layout once in its constructor, and each setter
 * writes straight into the looked-up views. create() then wraps that same content view in a new
 * AgentsPayDialog with the R.style.BaseDialog theme, applying the stored cancelable flag and
 * cancel listener.
 */
package com.telnetor.sdk.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnetor.sdk.R;

/**
 * 企业代缴
 *
 */
public class AgentsPayDialog extends BaseDialog {

    public AgentsPayDialog(Context context) {
        super(context);
    }

    public AgentsPayDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Unlike the other constructors this one is protected, so code outside this package and its
     * subclasses builds the dialog through the public constructors or the Builder.
     */
    protected AgentsPayDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        private Context mContext;
        private View mContentView;
        private boolean mCancelable;
        private DialogInterface.OnCancelListener mOnCancelListener;

        private TextView mMessage;
        private TextView mAgentsName;
        private TextView mContacts;
        private TextView mLandlines;
        private TextView mCellPhone;
        private Button mCancel;

        public Builder(Context context) {
            mContext = context;
            // Defaults to cancelable unless setCancelable(false) is called before create().
            mCancelable = true;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the view stays detached until create() hands it to
            // the dialog.
            mContentView = inflater.inflate(R.layout.pay58sdk_agents_pay_dialog, null);
            mMessage = (TextView) mContentView.findViewById(R.id.tv_message);
            mAgentsName = (TextView) mContentView.findViewById(R.id.tv_agents_name);
            mContacts = (TextView) mContentView.findViewById(R.id.tv_contacts);
            mLandlines = (TextView) mContentView.findViewById(R.id.tv_landlines);
            mCellPhone = (TextView) mContentView.findViewById(R.id.tv_cell_phone);
            mCancel = (Button) mContentView.findViewById(R.id.btn_cancel);
        }

        public Builder setMessage(String message) {
            mMessage.setText(message);
            return this;
        }

        public Builder setAgentsName(String agentsName) {
            // Empty text is turned into null before setText. The contact and phone setters below
            // apply the same normalisation.
            agentsName = TextUtils.isEmpty(agentsName) ? null : agentsName;
            mAgentsName.setText(agentsName);
            return this;
        }

        public Builder setContacts(String contacts) {
            contacts = TextUtils.isEmpty(contacts) ? null : contacts;
            mContacts.setText(contacts);
            return this;
        }

        public Builder setLandlines(String landlines) {
            landlines = TextUtils.isEmpty(landlines) ? null : landlines;
            mLandlines.setText(landlines);
            return this;
        }

        public Builder setCellPhone(String cellPhone) {
            cellPhone = TextUtils.isEmpty(cellPhone) ? null : cellPhone;
            mCellPhone.setText(cellPhone);
            return this;
        }

        /**
         * Only the cancel button gets this listener, and the listener receives that button as its
         * View argument.
         */
        public Builder setOnClickListener(View.OnClickListener listener) {
            mCancel.setOnClickListener(listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public AgentsPayDialog create() {
            // Each call creates a new dialog but reuses the single mContentView built in the
            // constructor.
            AgentsPayDialog dialog = new AgentsPayDialog(mContext, R.style.BaseDialog);
            dialog.setContentView(mContentView);
            dialog.setCancelable(mCancelable);
            dialog.setOnCancelListener(mOnCancelListener);
            return dialog;
        }
    }

}
