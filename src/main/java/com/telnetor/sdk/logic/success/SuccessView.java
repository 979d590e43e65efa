/*
 * Binds the success layout. initView looks up the widgets and registers this object as the click
 * listener for the copy and finish controls. setData fills in the amount, serial number and finish
 * time from the OrderModel and switches between a recharge layout and a normal payment layout.
 * setAccountInfo overwrites the unit, title and balance labels. A click either copies the serial
 * number or reports success and closes the activity, and both paths send a statistics event
 * through the presenter.
 */
package com.telnetor.sdk.logic.success;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.utils.Utils;

import java.text.SimpleDateFormat;

public class SuccessView implements SuccessContract.View, View.OnClickListener {

    private Activity mActivity;

    /**
     * Set after construction through setPresenter; onClick uses it, so it must be set before any
     * click is handled.
     */
    private SuccessContract.Presenter mPresenter;

    private View mPayTimeLayout;
    private View mRechargeAccountBalanceLayout;

    private TextView mSuccessTitle;
    private TextView mMoney;
    private TextView mMoneyUnit;
    private TextView mPayTime;
    private TextView mSerialNumber;
    private TextView mCopy;
    private Button mFinish;

    private TextView mAccountType;
    private TextView mAccountTypeBalance;
    private TextView mAccountBalance;



    /**
     * Widgets are looked up here, so they exist before setData or setAccountInfo is called.
     */
    public SuccessView(Activity activity, View view) {
        mActivity = activity;
        initView(view);
    }

    @Override
    public void setPresenter(SuccessContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setData(OrderModel orderModel ,String type) {

        // A null model leaves every field and the visibility of both layouts unchanged.
        if (orderModel != null) {
            // A null or non-numeric amount becomes 0 through parseDouble before formatting.
            mMoney.setText(Utils.formatMoney(parseDouble(orderModel.orderMoney)));
            mSerialNumber.setText(orderModel.payId);

            long finishTime;

            SimpleDateFormat simpleDateFormat
                    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The finish time is read as epoch milliseconds. A null or non-numeric string
                // throws, and the current time is shown instead.
                finishTime = Long.parseLong(orderModel.finishTime);
            } catch (Exception e) {
                finishTime = System.currentTimeMillis();
            }

            // SimpleDateFormat.format accepts the boxed long as milliseconds and uses the device's
            // default locale and time zone.
            mPayTime.setText(simpleDateFormat.format(finishTime));

            // Only the exact type "recharge" hides the pay time row and shows the balance row and
            // title; any other value, including null, gets the normal payment layout.
            if( TextUtils.equals(type , "recharge")){
                // 充值
                mPayTimeLayout.setVisibility(View.GONE);
                mRechargeAccountBalanceLayout.setVisibility(View.VISIBLE);
                mSuccessTitle.setVisibility(View.VISIBLE);
            }else{
                // 普通支付
                mPayTimeLayout.setVisibility(View.VISIBLE);
                mRechargeAccountBalanceLayout.setVisibility(View.GONE);
                mSuccessTitle.setVisibility(View.GONE);
            }

        }


    }

    @Override
    public void setAccountInfo(AccountInfoModel accountInfo) {
        mMoneyUnit.setText(accountInfo.accountUnitCNY);
        mSuccessTitle.setText(accountInfo.accountName +"充值");
        mAccountType.setText(accountInfo.accountName +"：");
        mAccountTypeBalance.setText(accountInfo.accountName+"余额：");
        // Remaining money and unit are joined with no separator; for example, "12.5" and "元" show
        // as "12.5元".
        mAccountBalance.setText(accountInfo.remainMoney+accountInfo.accountUnitCNY);
    }

    private void initView(View root){


        mSuccessTitle = (TextView)root.findViewById(R.id.pay58sdk_success_title);

        mMoney = (TextView) root.findViewById(R.id.pay58sdk_success_money);
        mMoneyUnit = (TextView) root.findViewById(R.id.pay58sdk_success_money_unit);
        mPayTime = (TextView) root.findViewById(R.id.pay58sdk_success_pay_time);
        mSerialNumber = (TextView) root.findViewById(R.id.pay58sdk_success_serial_number);
        mCopy = (TextView) root.findViewById(R.id.pay58sdk_success_serial_number_copy);
        mFinish = (Button) root.findViewById(R.id.pay58sdk_success_finish);

        mAccountType =(TextView) root.findViewById(R.id.pay58sdk_success_account_type);
        mPayTimeLayout =  root.findViewById(R.id.pay58sdk_success_pay_time_layout);
        mRechargeAccountBalanceLayout = root.findViewById(R.id.pay58sdk_success_account_balance_all_layout);
        mAccountTypeBalance = (TextView)root.findViewById(R.id.pay58sdk_success_account_balance_all_text);
        mAccountBalance = (TextView) root.findViewById(R.id.pay58sdk_success_account_balance_all);

        mCopy.setOnClickListener(this);
        mFinish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // One listener serves both controls, so the view id decides the action.
        int id = v.getId();
        if (id == R.id.pay58sdk_success_serial_number_copy) {
            // Copies whatever the serial number label currently shows, which is the payId set in
            // setData. The statistics event is sent even if nothing is copied.
            copy(mSerialNumber.getText().toString());
            mPresenter.sendStatisData("1",
                    "sucCopy");
        } else if (id == R.id.pay58sdk_success_finish) {
            // Reports the same success result as the activity's back key, then sends statistics
            // before closing the activity.
            PayResult result = new PayResult();
            result.result = 0;
            result.message = mActivity.getString(R.string.dialog_pay_success);
            ResultManager.getIstance().resultCallback(result);

            mPresenter.sendStatisData("1",
                    "sucFinish");
            mActivity.finish();
        }
    }

    private void copy(String text) {
        // Empty or null text writes nothing to the clipboard and shows no toast.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText(null, text);
        cm.setPrimaryClip(mClipData);
        Toast.makeText(mActivity, "复制成功", Toast.LENGTH_LONG).show();

    }

    /**
     * Returns 0 for null input (the trim call throws and is caught), empty input or non-numeric
     * input; for example, " 12.50 " gives 12.5.
     */
    private double parseDouble(String text) {

        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {

        }

        return 0;
    }


}
