/*
 * Runs the payment screen as the view half of a presenter/view pair: it binds the layout widgets,
 * sends each user action to the presenter with an event tag, and draws the order, account-balance,
 * countdown and payment-method data the presenter pushes in. The central shared state is mPayMoney
 * (what is still owed after an optional balance deduction), isCanPay (whether submitting is
 * allowed), mPayId/mChannelId (the chosen method) and isFinishCountDown. Toggling the balance
 * switch runs calculationAmount, which rereads the order amount, subtracts the balance when asked,
 * updates the cash-method state and pushes the new amount into the payment-way dialog's bundle.
 * setOrderData must come before any amount calculation, because calculationAmount reads mPayOrder.
 * A successful payment either opens SuccessActivity or reports through ResultManager, and in both
 * cases the activity is finished.
 */
package com.telnetor.sdk.logic.pay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.base.utils.SizeUtils;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.GetInfoModel;
import com.telnetor.sdk.core.model.MerInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.core.model.TransferInfoModel;
import com.telnetor.sdk.logic.base.MBaseView;
import com.telnetor.sdk.logic.success.SuccessActivity;
import com.telnetor.sdk.net.okhttp.CookieUtils;
import com.telnetor.sdk.order.AgentModel;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.order.OrderDetailModel;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.Arith;
import com.telnetor.sdk.utils.DisplayUtils;
import com.telnetor.sdk.utils.SDKApp;
import com.telnetor.sdk.utils.Utils;
import com.telnetor.sdk.widget.RefreshView;
import com.telnetor.sdk.widget.dialog.AgentsPayDialog;
import com.telnetor.sdk.widget.dialog.CommonDialog;
import com.telnetor.sdk.widget.orderdetail.OrderDetailDialog;
import com.telnetor.sdk.widget.paymentway.PaymentWayDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Also implements the click, checked-change, payment-way item and refresh-view listener
 * interfaces, so every widget and dialog callback is routed back into this one object.
 */
public class PayView extends MBaseView implements PayContract.View, View.OnClickListener, CompoundButton.OnCheckedChangeListener,PaymentWayDialog.OnItemClickListener,RefreshView.OnEventClickListener {

    /**
     * Set through setPresenter. Almost every click and dialog button calls into it, so it must be
     * set before the user can interact with the screen.
     */
    private PayContract.Presenter mPresenter;

    private TextView mClose; //关闭

    /**
     * Container for the four countdown digits. Its detach listener cancels the running timer.
     */
    private View mPaySurplusTime; //倒计时view
    /**
     * The four digit views hold, in order, the minute tens, minute units, second tens and second
     * units, cut from the text produced by countDownFormat.
     */
    private TextView mPaySurplusTimeMinute1;
    private TextView mPaySurplusTimeMinute2;
    private TextView mPaySurplusTimeSecond1;
    private TextView mPaySurplusTimeSecond2;

    private TextView mOrderTitle; //标题
    private TextView mOrderDetail; //订单详情按钮
    private TextView mOrderMoney; //订单总金额

    private View mAccountInfoLayout;
    private ImageView mTuiguangBiDetail; //推广币是否显示
    private TextView mAccountName; //账户名称
    private TextView mAccountBalanceTv; //账户余额字符串
    private Switch mSwitch; //开关

    private LinearLayout mTuiguangBiDetailList; //推广币list

    private TextView mNeedToPay; //需要支付
    private View mPaymentWay; //支付方式显示
    private LinearLayout mBtnToPay; //去支付
    private TextView mPayText;
    private ProgressBar mProgressBar;

    private View mPaymentWayAllView;//全部支付方式

    private View mWeChatPaymentWay;
    private View mAliPayPaymentWay;

    //平台回款
    private View mCashPaymentWay;
    private TextView mCashName;
    private TextView mCashMoney;
    private ImageView mCashIcon;
    private TextView mCashMoneyText;

    private CommonDialog mOrderRepeatDialog;
    private CommonDialog mOrderTimeOutDialog;
    /**
     * Shared by showCommonDialog, showErrorDialog, showQuitDialog and payFail. While one of these
     * is on screen, any further request through them is dropped.
     */
    private CommonDialog mCommonDialog;
    private AgentsPayDialog mAgentsDialog;
    private PaymentWayDialog mPaymentWayDialog;
    private OrderDetailDialog mOrderDetailDialog;

    private View mPayLayout;
    private RefreshView mRefreshView;
    //是否显示账户信息
    public boolean isShowAccountInfo = true;

    /**
     * Null means no third-party method is available. The switch's click handler uses this to keep
     * the balance switch on.
     */
    public WayToPayModel mWayToPayModel = null; //当前的支付方式

    /**
     * Supplies the "orderMoney", "productName" and "cookie" parameters. calculationAmount and
     * createOrderDetailDialog dereference it without a null check.
     */
    protected Order mPayOrder = null; //支付的订单信息

    /**
     * Amount left for a third-party method after any balance deduction. Zero makes getPayId report
     * "accountBalance".
     */
    protected double mPayMoney = 0;

    private GetInfoModel mInfoModel; //账户信息

    /**
     * Compared against "wechat", "alipay" and "cash". It only changes when setPaymentWayData
     * receives a non-null model.
     */
    private String mPayId; //支付方式payId

    protected String mChannelId = null; //透传字段

    /**
     * With the "mm ss" pattern, characters 0-1 are minutes, 2 is a space and 3-4 are seconds. The
     * constructor sets UTC so a millisecond duration formats as elapsed time with no local offset;
     * for example, 125000 ms becomes "02 05".
     */
    private SimpleDateFormat countDownFormat = new SimpleDateFormat("mm ss");

    private CountDownTimer mCountDownTimer; //当前倒计时

    private boolean isShowPayCountDown;

    /**
     * Written by setPaymentWayData, calculationAmount and setCashPaymentWayStatus, and read before
     * submitting and when the switch is clicked.
     */
    private boolean isCanPay; //是否可以支付

    /**
     * Set only in the timer's onFinish and never cleared here. Once it is set, every tap on the
     * pay button opens the timeout dialog instead.
     */
    private boolean isFinishCountDown; //倒计时是否结束

    private List<OrderDetailModel> mOrderDetailModelList;

    /**
     * When true, paySuccess opens SuccessActivity; when false, the result goes back through
     * ResultManager.
     */
    private boolean isPayResultsViewAvailable; //是否调起支付结果页

    /**
     * Parsed from GetInfoModel.accountBalance in setOrderInfoData and zero until then.
     * calculationAmount subtracts it when the balance is in use.
     */
    protected double mAccountBalance;

    private TransferInfoModel mTransferInfoModel; //平台回款信息
    /**
     * Parsed from TransferInfoModel.freeMoney and compared with the amount due in
     * setCashPaymentWayStatus to decide whether the cash method can pay.
     */
    protected double mTransferBalance; //转账余额

    /**
     * Needed as a FragmentActivity so the payment-way DialogFragment can get a support fragment
     * manager.
     */
    private FragmentActivity mActivity;


    PayView(Activity activity, View view) {
        // The cast throws ClassCastException if the activity passed in is not a FragmentActivity.
        mActivity = (FragmentActivity) activity;
        // Formatting in UTC keeps a remaining-time value such as 60000 ms from being shifted by
        // the device time zone.
        countDownFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        initView(view);
    }

    @Override
    public void setPresenter(PayContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Looks up every widget in the inflated layout and registers this object as their listener.
     * The payment-way dialog is created here once and reused afterwards.
     */
    private void initView(View view) {
        mClose = (TextView) view.findViewById(R.id.pay58sdk_payment_close_text);
        mPaySurplusTime = view.findViewById(R.id.pay58sdk_payment_surplus_time_layout);
        mPaySurplusTimeMinute1 = (TextView) view.findViewById(R.id.pay58sdk_payment_surplus_time_minute_1);
        mPaySurplusTimeMinute2 = (TextView) view.findViewById(R.id.pay58sdk_payment_surplus_time_minute_2);
        mPaySurplusTimeSecond1 = (TextView) view.findViewById(R.id.pay58sdk_payment_surplus_time_second_1);
        mPaySurplusTimeSecond2 = (TextView) view.findViewById(R.id.pay58sdk_payment_surplus_time_second_2);
        mOrderTitle = (TextView) view.findViewById(R.id.pay58sdk_payment_order_title);
        mOrderDetail = (TextView) view.findViewById(R.id.pay58sdk_payment_order_detail_btn);
        mOrderMoney = (TextView) view.findViewById(R.id.pay58sdk_payment_order_money);
        mAccountInfoLayout = view.findViewById(R.id.pay58sdk_payment_account_info_layout);
        mTuiguangBiDetail = (ImageView) view.findViewById(R.id.pay58sdk_payment_tuiguang_bi_detail_imageview);
        mAccountName = (TextView) view.findViewById(R.id.pay58sdk_payment_account_name);
        mAccountBalanceTv = (TextView) view.findViewById(R.id.pay58sdk_payment_account_balance);
        mSwitch = (Switch) view.findViewById(R.id.pay58sdk_payment_switch);
        mTuiguangBiDetailList = (LinearLayout) view.findViewById(R.id.pay58sdk_payment_tuiguang_bi_detail_layout);
        mNeedToPay = (TextView) view.findViewById(R.id.pay58sdk_payment_need_to_pay);
        mPaymentWay = view.findViewById(R.id.pay58sdk_payment_way_layout);
        mBtnToPay = (LinearLayout) view.findViewById(R.id.pay58sdk_payment_to_pay);
        mPayText = (TextView) view.findViewById(R.id.pay58sdk_payment_to_pay_text);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pay58sdk_payment_to_pay_progress);

        mPaymentWayAllView = view.findViewById(R.id.pay58sdk_payment_way_all_layout);
        mWeChatPaymentWay = view.findViewById(R.id.pay58sdk_payment_way_wechat_layout);
        mAliPayPaymentWay = view.findViewById(R.id.pay58sdk_payment_way_alipay_layout);

        mCashPaymentWay = view.findViewById(R.id.pay58sdk_payment_way_cash_layout);
        mCashName = (TextView) view.findViewById(R.id.pay58sdk_payment_way_cash_name);
        mCashMoney = (TextView) view.findViewById(R.id.pay58sdk_payment_way_cash_money);
        mCashIcon = (ImageView) view.findViewById(R.id.pay58sdk_payment_way_cash_icon);
        mCashMoneyText = (TextView) view.findViewById(R.id.pay58sdk_payment_way_cash_money_text);

        mPayLayout = view.findViewById(R.id.pay58sdk_payment_layout);
        mRefreshView = (RefreshView) view.findViewById(R.id.pay58sdk_payment_refresh_view);

        mClose.setOnClickListener(this);
        mOrderDetail.setOnClickListener(this);
        mTuiguangBiDetail.setOnClickListener(this);
        mPaymentWay.setOnClickListener(this);
        mBtnToPay.setOnClickListener(this);
        // The switch gets both listeners. On a tap, CompoundButton toggles first (firing
        // onCheckedChanged) and then runs onClick, which may force the state back and so fire
        // onCheckedChanged again.
        mSwitch.setOnCheckedChangeListener(this);
        mSwitch.setOnClickListener(this);

        // A single dialog instance is kept for the whole screen. onClick checks its fragment state
        // before showing it, and calculationAmount updates its bundle.
        mPaymentWayDialog = PaymentWayDialog.newInstance();
        mPaymentWayDialog.setOnItemClickListener(this);

        mRefreshView.setOnEventClickListener(this);

        // Cancels the countdown when the view leaves the window, so ticks stop writing into views
        // that are no longer shown.
        mPaySurplusTime.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Most branches also report an event tag together with the
        // current switch state through sendStatusData.
        int i = v.getId();
        if (i == R.id.pay58sdk_payment_close_text) {
            showQuitDialog();
            mPresenter.sendStatusData("2","cancle",getBalancePayEnable());
        } else if (i == R.id.pay58sdk_payment_order_detail_btn) {
            createOrderDetailDialog();
            mPresenter.sendStatusData("2","detail",getBalancePayEnable());
        } else if (i == R.id.pay58sdk_payment_tuiguang_bi_detail_imageview) {
            // mInfoModel is only assigned in setOrderInfoData, so this relies on that call having
            // run with non-null data.
            showCommonDialog(mInfoModel.accountNotice, "我知道了");
        } else if (i == R.id.pay58sdk_payment_way_layout) {
            //避免DialogFragment重复show
            if (!mPaymentWayDialog.isAdded() && !mPaymentWayDialog.isVisible() && !mPaymentWayDialog.isRemoving()) {
                // The checked id is set after show() so the dialog highlights the method currently
                // chosen on this screen.
                mPaymentWayDialog.show(mActivity.getSupportFragmentManager(), this.getClass().getName());
                mPaymentWayDialog.setCheckedPayId(mPayId);
                mPresenter.sendStatusData("2","change",getBalancePayEnable());
            }
        } else if (i == R.id.pay58sdk_payment_to_pay) {
            // The timeout check runs before the balance check, so an expired order always shows
            // the timeout dialog, even when the payment is also not allowed.
            if (isFinishCountDown) {
                //倒计时结束再支付需要报错
                createOrderTimeOutDialog();
                return;
            }
            if (!isCanPay) {
                Toast.makeText(mActivity, "余额不足", Toast.LENGTH_SHORT).show();
                return;
            }
            // All payment data comes back from this view through getPayId, getChannelId and
            // getBalancePayEnable.
            mPresenter.createPay();
            mPresenter.sendStatusData("2","submit",getBalancePayEnable());
        } else if(i == R.id.pay58sdk_payment_switch){
            // Runs after the toggle has already happened. If payment is impossible the switch is
            // forced off; if there is no third-party method, it is forced back on, because the
            // balance is then the only way to pay.
            if(!isCanPay){
                mSwitch.setChecked(false);
                Toast.makeText(mActivity, "余额不足", Toast.LENGTH_SHORT).show();
                return;
            }else{
               if(mWayToPayModel == null){
                   mSwitch.setChecked(true);
                   Toast.makeText(mActivity, "请使用余额完成付款", Toast.LENGTH_SHORT).show();
                   return;
               }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //同步更新金额数字
        calculationAmount(isChecked);
        if (isChecked) {
            mAccountName.setTextColor(getColor(R.color.pay58sdk_color_444444));
            mAccountBalanceTv.setTextColor(getColor(R.color.pay58sdk_color_444444));
            mTuiguangBiDetailList.setVisibility(View.VISIBLE);
        } else {
            mAccountName.setTextColor(getColor(R.color.pay58sdk_color_cccccc));
            mAccountBalanceTv.setTextColor(getColor(R.color.pay58sdk_color_cccccc));
            mTuiguangBiDetailList.setVisibility(View.GONE);
        }
        mPresenter.sendStatusData("2","balance",getBalancePayEnable());
    }

    @Override
    public void showLoadingView(String msg) {
        showLoadingDialog(mActivity, msg);
    }

    @Override
    public void dismissLoadingView() {
        dismissLoadingDialog();
    }

    @Override
    public void showNetErrorDialog() {
        showNetErrorDialog(mActivity);
    }

    @Override
    public void showToast(String str) {
        showToast(mActivity, str);
    }

    /**
     * If a shared dialog is already showing, the new message is discarded; a stale, hidden
     * instance is dismissed and replaced with a fresh one.
     */
    @Override
    public void showCommonDialog(String msg, String btnString) {
        if (mCommonDialog != null) {
            if (mCommonDialog.isShowing()) {
                return;
            } else {
                mCommonDialog.dismiss();
                mCommonDialog = null;
            }
        }
        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage(msg)
                .setEnterButton(btnString)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCommonDialog != null) {
                            mCommonDialog.dismiss();
                            mCommonDialog = null;
                            mPresenter.sendStatusData("2","confirm",getBalancePayEnable());
                        }
                    }
                }).create();
        mCommonDialog.show();
        // The width is set to 70% of the screen width after show(); for example, a 1080 px wide
        // screen gives 756 px.
        WindowManager.LayoutParams attributes = mCommonDialog.getWindow().getAttributes();
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(attributes);
    }

    @Override
    public void showErrorDialog(String msg) {
        if (mCommonDialog != null) {
            if (mCommonDialog.isShowing()) {
                return;
            } else {
                mCommonDialog.dismiss();
                mCommonDialog = null;
            }
        }
        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage(msg)
                .setEnterButton(R.string.ok)
                .setIcon(R.drawable.pay58sdk_fail_icon_small)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCommonDialog != null) {
                            mCommonDialog.dismiss();
                            mCommonDialog = null;
                            // The error dialog's only button records a failure result and leaves
                            // the screen.
                            mPresenter.setFailResult();
                            mPresenter.goBack();
                            mPresenter.sendStatusData("2","confirm",getBalancePayEnable());
                        }
                    }
                }).create();
        mCommonDialog.show();
        WindowManager.LayoutParams attributes = mCommonDialog.getWindow().getAttributes();
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(attributes);
    }

    @Override
    public void showOrderRepeatDialog() {
        if (mOrderRepeatDialog != null) {
            if (mOrderRepeatDialog.isShowing()) {
                return;
            } else {
                mOrderRepeatDialog.dismiss();
                mOrderRepeatDialog = null;
            }
        }
        mOrderRepeatDialog = new CommonDialog.Builder(mActivity)
                .setMessage("请勿重复支付")
                .setEnterButton(R.string.ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOrderRepeatDialog != null) {
                            mOrderRepeatDialog.dismiss();
                            mOrderRepeatDialog = null;
                            // Confirming the repeat-payment notice asks the presenter to load the
                            // order again.
                            mPresenter.getOrder();
                        }
                    }
                }).create();
        mOrderRepeatDialog.show();
        WindowManager.LayoutParams attributes = mOrderRepeatDialog.getWindow().getAttributes();
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mOrderRepeatDialog.getWindow().setAttributes(attributes);
    }

    public void showQuitDialog() {
        //打开Refresh界面，直接退出
        if(mRefreshView.getVisibility() == View.VISIBLE){
            mPresenter.setFailResult();
            mPresenter.goBack();
            return;
        }
        if (mCommonDialog != null) {
            if (mCommonDialog.isShowing()) {
                return;
            } else {
                mCommonDialog.dismiss();
                mCommonDialog = null;
            }
        }
        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage("确认放弃支付吗？")
                .setEnterButton("再想想")
                .setCancelButton("去意已决")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel button confirms quitting with a quit result rather than a
                        // failure result; the enter button just closes the dialog and keeps the
                        // user on the page.
                        if (v.getId() == R.id.btn_common_cancel) {
                            if (mCommonDialog != null) {
                                mCommonDialog.dismiss();
                                mCommonDialog = null;
                                mPresenter.setQuitResult();
                                mPresenter.goBack();
                                mPresenter.sendStatusData("2","abandon",getBalancePayEnable());
                            }
                        } else if (v.getId() == R.id.btn_common_enter) {
                            if (mCommonDialog != null) {
                                mCommonDialog.dismiss();
                                mCommonDialog = null;
                                mPresenter.sendStatusData("2","think",getBalancePayEnable());
                            }
                        }
                    }
                }).create();
        mCommonDialog.show();
        WindowManager.LayoutParams attributes = mCommonDialog.getWindow().getAttributes();
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(attributes);
    }

    @Override
    public void showAgentsDialog(AgentModel agentModel) {
        if (mAgentsDialog != null) {
            if (mAgentsDialog.isShowing()) {
                return;
            } else {
                mAgentsDialog.dismiss();
                mAgentsDialog = null;
            }
        }
        // The agent contact dialog can be cancelled; both cancelling it and pressing its button
        // record a failure result and leave the screen.
        mAgentsDialog = new AgentsPayDialog.Builder(mActivity)
                .setMessage(getString(R.string.not_recharge_online))
                .setAgentsName(agentModel.agentalias)
                .setContacts(agentModel.linkMan)
                .setCellPhone(agentModel.mobile)
                .setLandlines(agentModel.tel)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPresenter.setFailResult();
                        dismissAgentsPayDialog();
                        mPresenter.goBack();
                    }
                })
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPresenter.setFailResult();
                        dismissAgentsPayDialog();
                        mPresenter.goBack();
                    }
                }).create();
        mAgentsDialog.show();
        WindowManager.LayoutParams attributes = mAgentsDialog.getWindow().getAttributes();
        // This dialog is made wider than the others, at 80% of the screen width.
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.8);
        mAgentsDialog.getWindow().setAttributes(attributes);
    }

    private void dismissAgentsPayDialog(){
        if(mAgentsDialog != null){
            mAgentsDialog.dismiss();
            mAgentsDialog = null;
        }
    }

    @Override
    public String getString(@StringRes int id) {
        return mActivity.getString(id);
    }

    @Override
    public boolean getBalancePayEnable() {
        // Whether the balance is used is simply the switch's checked state.
        return mSwitch.isChecked();
    }

    @Override
    public void dismissNetError() {

    }


    @Override
    public void setOrderData(Order order) {
        mPayOrder = order;
        // Hands the order's "cookie" parameter to CookieUtils before any request depends on it.
        CookieUtils.setPpu(order.getParameter("cookie"));
        // parseDouble yields 0 for a missing or malformed amount, so the screen shows a zero
        // amount rather than failing.
        double orderMoney = parseDouble(order.getParameter("orderMoney"));
        mOrderMoney.setText(Utils.formatMoney(orderMoney));
        mOrderTitle.setText(mPayOrder.getParameter("productName"));
    }

    @Override
    public void setTrasnAccountInfo(TransferInfoModel data) {
        // A null argument keeps the previous transfer info and balance.
        if(data == null)
            return;
        mTransferInfoModel = data;
        mTransferBalance = parseDouble(data.freeMoney);
    }

    @Override
    public void setPaymentWayDialogData(Bundle paymentList) {
        // Writes the current amount into the caller's bundle under the same key calculationAmount
        // updates later, so the dialog always gets the latest value.
        paymentList.putDouble("need_to_pay_money",mPayMoney);
        mPaymentWayDialog.setData(paymentList);
    }

    @Override
    public boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mActivity);
    }

    @Override
    public void paySuccess(OrderModel orderModel) {
        // Either hand the order and result to the success page, or report result 0 with the
        // success message through ResultManager and release SDKApp.
        if (isPayResultsViewAvailable) { //交由用户处理是否跳转支付成功页面
            Intent intent = new Intent(mActivity, SuccessActivity.class);
            intent.putExtra("success_info", orderModel);
            intent.putExtra("order", mPayOrder);
            mActivity.startActivity(intent);
        } else {
            PayResult payResult = new PayResult();
            payResult.result = 0;
            payResult.message = mActivity.getString(R.string.dialog_pay_success);
            ResultManager.getIstance().resultCallback(payResult);
            SDKApp.release();
        }

        // Runs on both paths, so the payment screen always closes after success.
        mActivity.finish();
    }

    @Override
    public void payFail(String msg) {
        showCommonDialog(msg, "确定");
    }

    @Override
    public void setRefreshViewVisible(boolean isVisible) {
        // The refresh view and the payment layout are never shown together, and the close button
        // is hidden while refreshing; onReturn then handles the exit.
        mRefreshView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mPayLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        mClose.setVisibility(isVisible? View.GONE : View.VISIBLE);
    }

    @Override
    public void finish() {
        mActivity.finish();
    }

    @Override
    public Alipay getAliPay() {
        return new Alipay(mActivity, 0);
    }

    @Override
    public WeChatPay getWeChatPay(WeChatSignModel signModel) {
        return new WeChatPay(mActivity, signModel);
    }

    @Override
    public String getPayId() {
        // An empty method id or a zero amount means the balance covers the order. For example, an
        // order of 50 with a balance of 80 and the switch on gives mPayMoney 0, so
        // "accountBalance" is returned even if WeChat is selected.
        if (TextUtils.isEmpty(mPayId)|| mPayMoney == 0) {
            return "accountBalance";
        }
        return mPayId;
    }

    @Override
    public String getChannelId() {
        // Never returns null, so callers can send the value as-is.
        if (TextUtils.isEmpty(mChannelId)) {
            return "";
        } else {
            return mChannelId;
        }
    }

    @Override
    public void setPaymentWayData(WayToPayModel model) {
        mWayToPayModel = model;
        // With no usable method, only the balance can pay.
        if (model == null) {//当前没有支持的支付方式
            mPaymentWayAllView.setVisibility(View.GONE);
            // With the switch on, the limit is 0, so any positive remainder fails; with it off,
            // the full amount is compared to the balance. For example, switch off, amount 100 and
            // balance 30 gives 100 > 30, so the switch is turned off and payment is blocked.
            // Turning the switch off runs calculationAmount(false) before isCanPay is set.
            if (mPayMoney > (getBalancePayEnable() ? 0 : mAccountBalance)) { //如果仍不够支付，关闭开关
                mSwitch.setChecked(false);
                isCanPay = false;
            }
            return;
        }

        mPaymentWayAllView.setVisibility(View.VISIBLE);
        final String payId = model.payId;
        // Stored only for a non-null model, so getPayId and getChannelId use these values from now
        // on.
        mPayId = payId;
        mChannelId = model.id;

        // Only one method panel is visible at a time. An unrecognised payId leaves the panels and
        // isCanPay as they were.
        if (TextUtils.equals(payId, "wechat")) { //微信支付
            mWeChatPaymentWay.setVisibility(View.VISIBLE);
            mAliPayPaymentWay.setVisibility(View.GONE);
            mCashPaymentWay.setVisibility(View.GONE);
            // WeChat and Alipay are always treated as able to pay; only the cash method depends on
            // a balance.
            isCanPay = true;
            mPresenter.sendStatusData("2","wxPay",getBalancePayEnable());
        } else if (TextUtils.equals(model.payId, "alipay")) {// alipay 支付
            mWeChatPaymentWay.setVisibility(View.GONE);
            mAliPayPaymentWay.setVisibility(View.VISIBLE);
            mCashPaymentWay.setVisibility(View.GONE);
            isCanPay = true;
            mPresenter.sendStatusData("2","zfbPay",getBalancePayEnable());
        } else if (TextUtils.equals(model.payId, "cash")) { //平台回款
            mWeChatPaymentWay.setVisibility(View.GONE);
            mAliPayPaymentWay.setVisibility(View.GONE);
            mCashPaymentWay.setVisibility(View.VISIBLE);

            mCashName.setText(model.name);
            double money = parseDouble(model.tag); //平台回款money用tag字段传递
            mCashMoney.setText(Utils.formatMoney(money));

            // Whether cash can pay depends on the transfer balance covering the current mPayMoney,
            // which may already have the account balance deducted.
            setCashPaymentWayStatus(mTransferBalance,mPayMoney);
            mPresenter.sendStatusData("2","transferPay",getBalancePayEnable());
        }
    }

    @Override
    public void setPayCountDownVisible(boolean isVisible, long countdownTime) {
        if (isVisible) {
            mPaySurplusTime.setVisibility(View.VISIBLE);
            // The "mm" field only holds 0-59 minutes, so anything from one hour up is clamped to
            // 3600000 ms with a notice.
            if (countdownTime >= 3600000) {
                Toast.makeText(mActivity, "最大付款时间不能超过60分钟", Toast.LENGTH_SHORT).show();
                countdownTime = 3600000;
            }
            // Cancels any earlier timer so two timers do not write the same digits or both set the
            // finish flag.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(countdownTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // For example, 754000 ms formats as "12 34": the minute digits are '1' and '2'
                    // and the second digits are '3' and '4'.
                    String format = countDownFormat.format(millisUntilFinished);
                    mPaySurplusTimeMinute1.setText(format.substring(0, 1));
                    mPaySurplusTimeMinute2.setText(format.substring(1, 2));
                    mPaySurplusTimeSecond1.setText(format.substring(3, 4));
                    mPaySurplusTimeSecond2.setText(format.substring(4, 5));
                }

                @Override
                public void onFinish() {
                    mPaySurplusTimeMinute1.setText("0");
                    mPaySurplusTimeMinute2.setText("0");
                    mPaySurplusTimeSecond1.setText("0");
                    mPaySurplusTimeSecond2.setText("0");
                    // Blocks further payment: the next tap on the pay button shows the timeout
                    // dialog.
                    isFinishCountDown = true;
                }
            }.start();
        } else {
            mPaySurplusTime.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOrderDetailVisible(boolean isVisible, List<OrderDetailModel> listData) {
        mOrderDetail.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Stored for createOrderDetailDialog, which reads it when it builds the dialog.
        mOrderDetailModelList = listData;
    }

    @Override
    public void setPayResultsViewAvailable(boolean payResultsViewAvailable) {
        isPayResultsViewAvailable = payResultsViewAvailable;
    }

    @Override
    public void setOrderInfoData(GetInfoModel dataModel) {
        // When the account section is hidden, the account data is ignored and the amount is
        // computed without deducting a balance.
        if (mAccountInfoLayout.getVisibility() == View.GONE) { //不显示账户信息的情况下，支付金额没有改变
            //计算账户需要支付的金额
            calculationAmount(false);
            return;
        }

        if (dataModel != null) {
            mInfoModel = dataModel;

            List<AccountInfoModel> items = dataModel.accountInfo;
            MerInfoModel merInfo = dataModel.merInfo;

            mAccountBalance = parseDouble(dataModel.accountBalance);
            mAccountName.setText("使用" + dataModel.accountName);
            mAccountBalanceTv.setText("（余额 " + dataModel.accountUnit + Utils.formatMoney(mAccountBalance) + "）");

            // 当账户余额为0时，禁用开关
            if (mAccountBalance == 0) {
                mSwitch.setChecked(false);
                mSwitch.setEnabled(false);
            }

            if (items != null) {
                // The detail icon and list appear only for two or more accounts. A null list
                // leaves their visibility unchanged.
                if (items.size() > 1) { //大于1个以上才显示账户信息
                    mTuiguangBiDetail.setVisibility(View.VISIBLE);
                    mTuiguangBiDetailList.setVisibility(View.VISIBLE);
                    setTuiguangBiData(items);
                } else {
                    mTuiguangBiDetail.setVisibility(View.GONE);
                    mTuiguangBiDetailList.setVisibility(View.GONE);
                }
            }
            //计算账户需要支付的金额
            calculationAmount(true);
        }
    }

    @Override
    public void setAccountInfoVisible(boolean isVisible) {
        mAccountInfoLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    //设置推广币数据
    private void setTuiguangBiData(List<AccountInfoModel> data) {
        // Adds a 0.5 dp divider with a 12 dp bottom margin, then one inflated row per account,
        // after whatever the list already holds.
        View line = new View(mActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(mActivity, 0.5F));
        layoutParams.bottomMargin = SizeUtils.dp2px(mActivity, 12F);
        line.setLayoutParams(layoutParams);
        line.setBackgroundColor(getColor(R.color.pay58sdk_color_divider));
        mTuiguangBiDetailList.addView(line);
        for (AccountInfoModel model : data) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.pay58sdk_payment_tuiguang_bi_item, null);
            TextView name = (TextView) view.findViewById(R.id.pay58sdk_payment_tuiguang_bi_name);
            TextView balance = (TextView) view.findViewById(R.id.pay58sdk_payment_tuiguang_bi_balance);
            name.setText(model.accountName);
            // freeMoney is shown as received, without money formatting.
            balance.setText(model.freeMoney);
            mTuiguangBiDetailList.addView(view);
        }
    }

    /**
     * Returns 0 for null or unparsable input, since the NullPointerException from trim is caught
     * too. For example, " 12.50 " gives 12.5 and "abc" gives 0.
     */
    private double parseDouble(String money) {
        double ret = 0;
        try {
            ret = Double.parseDouble(money.trim());
        } catch (Exception e) {
        }
        return ret;
    }

    private int getColor(int id){
        return ContextCompat.getColor(mActivity,id);
    }
    /**
     * Recomputes mPayMoney from the order amount each time instead of adjusting the previous
     * value, so repeated toggles do not build up error. For example, an order of 100 with a
     * balance of 30 gives 70; with a balance of 120 it gives -20, which is clamped to 0.
     */
    private void calculationAmount(boolean isUbcAccount){
        if(isUbcAccount){ //使用余额
            mPayMoney = parseDouble(mPayOrder.getParameter("orderMoney"));
            mPayMoney = Arith.sub(mPayMoney,mAccountBalance);
            if(mPayMoney <= 0){ //不需要第三方支付
                mPayMoney = 0;
                // When the balance covers everything, payment is allowed and the cash method is
                // checked against zero.
                isCanPay = true;
                //计算平台回款可支付方式
                setCashPaymentWayStatus(mTransferBalance,0);
                //设置dialog数据
                Bundle b = mPaymentWayDialog.getData();
                // The bundle stays null until the presenter has called setPaymentWayDialogData,
                // and then no update is made.
                if(b != null) {
                    b.putDouble("need_to_pay_money", mPayMoney);
                    mPaymentWayDialog.setData(b);
                }
            }else{ //需要第三方支付
                //计算平台回款可支付方式
                setCashPaymentWayStatus( mTransferBalance, mPayMoney);
                //设置dialog数据
                Bundle b = mPaymentWayDialog.getData();
                if(b != null) {
                    b.putDouble("need_to_pay_money", mPayMoney);
                    mPaymentWayDialog.setData(b);
                }
            }
            mNeedToPay.setText(Utils.formatMoney(mPayMoney));
        }else{ //不使用余额
            // Without the balance, the full order amount is due. isCanPay changes here only
            // through the cash-method check.
            mPayMoney = parseDouble(mPayOrder.getParameter("orderMoney"));
            mNeedToPay.setText(Utils.formatMoney(mPayMoney));
            //计算平台回款可支付方式
            setCashPaymentWayStatus( mTransferBalance,mPayMoney);
            //设置dialog数据
            Bundle b = mPaymentWayDialog.getData();
            if(b != null) {
                b.putDouble("need_to_pay_money",mPayMoney);
                mPaymentWayDialog.setData(b);
            }
        }
    }

    private void setCashPaymentWayStatus(double transferBalance,double needToPay){
        // Only acts while cash is the chosen method; otherwise it leaves isCanPay and the cash
        // panel untouched.
        if(!TextUtils.equals(mPayId,"cash")){
            return;
        }
        // Equality counts as enough: a transfer balance of 50 against 50 due is payable, while
        // 49.99 is shown in gray and blocked.
        if(transferBalance >= needToPay){ //可以支付
            mCashName.setTextColor(ContextCompat.getColor(mActivity,R.color.pay58sdk_color_black));
            mCashMoney.setTextColor(ContextCompat.getColor(mActivity,R.color.pay58sdk_color_999999));
            mCashMoneyText.setTextColor(ContextCompat.getColor(mActivity,R.color.pay58sdk_color_999999));
            mCashIcon.setImageResource(R.drawable.pay58sdk_cash_icon);
            isCanPay = true;
        }else {
            mCashName.setTextColor(ContextCompat.getColor(mActivity,R.color.pay58sdk_color_cccccc));
            mCashMoney.setTextColor(ContextCompat.getColor(mActivity,R.color.pay58sdk_color_cccccc));
            mCashMoneyText.setTextColor(ContextCompat.getColor(mActivity,R.color.pay58sdk_color_cccccc));
            mCashIcon.setImageResource(R.drawable.pay58sdk_cash_gray_icon);
            isCanPay = false;
        }
    }

    private void createOrderTimeOutDialog(){
        // Built only once and shown again on later taps. Its button clears the field and finishes
        // the activity.
        if(mOrderTimeOutDialog == null){
            mOrderTimeOutDialog = new CommonDialog.Builder(mActivity)
                    .setMessage("订单已超过允许付款时间")
                    .setEnterButton("重新购买")
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissOrderTimeOutDialog();
                            mActivity.finish();
                        }
                    }).create();
        }
        mOrderTimeOutDialog.show();
        WindowManager.LayoutParams attributes = mOrderTimeOutDialog.getWindow().getAttributes();
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mOrderTimeOutDialog.getWindow().setAttributes(attributes);
    }
    private void dismissOrderTimeOutDialog(){
        if(mOrderTimeOutDialog != null){
            mOrderTimeOutDialog.dismiss();
            mOrderTimeOutDialog = null;
        }
    }
    private void createOrderDetailDialog(){
        if(mOrderDetailDialog == null){
            // Title and rows come from the order and from the list given to setOrderDetailVisible.
            // The button clears the field, so the next tap builds a new dialog.
            mOrderDetailDialog = new OrderDetailDialog.Builder(mActivity)
                    .setTitle(mPayOrder.getParameter("productName"))
                    .setContent(mOrderDetailModelList)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissOrderDetailDialog();
                        }
                    }).create();
        }
        mOrderDetailDialog.show();
        WindowManager.LayoutParams attributes = mOrderDetailDialog.getWindow().getAttributes();
        attributes.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.8);
        mOrderDetailDialog.getWindow().setAttributes(attributes);
    }
    private void dismissOrderDetailDialog(){
        if(mOrderDetailDialog != null){
            mOrderDetailDialog.dismiss();
            mOrderDetailDialog = null;
        }
    }

    @Override
    public void onItemClick(WayToPayModel item) {
        // Choosing a method in the dialog goes through the same path as a method set by the
        // presenter.
        setPaymentWayData(item);
    }

    @Override
    public void onReturn() {
        // Leaving from the network-error view reports the event, records a failure result and
        // closes the screen.
        mPresenter.sendStatusData("2","netExceptionReturn",getBalancePayEnable());
        mPresenter.setFailResult();
        mPresenter.goBack();
    }

    @Override
    public void onRefresh() {
        // Retrying asks the presenter to fetch the info again for the stored order.
        mPresenter.getInfo(mPayOrder);
        mPresenter.sendStatusData("2","netExceptionRefresh",getBalancePayEnable());
    }

}
