/*
 * The view half of a recharge screen: it binds widgets from a given root view, turns user actions
 * (typing an amount, clearing it, paying, changing payment way, retrying) into calls on a
 * RechargeContract.Presenter, and renders what the presenter pushes back (order, account info,
 * gift count, payment ways, dialogs, results). Typed text is parsed into the shared field money,
 * which gates gift lookups and the pay button and is written into the Order as "orderMoney".
 * setPresenter must run before any input or setter that calls back into the presenter, and
 * setOrderData before typing, since the text watcher writes to mPayOrder. Outcomes end in
 * SuccessActivity, FailActivity or a ResultManager callback, after which the hosting activity is
 * finished.
 */
package com.telnetor.sdk.logic.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.GiftInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.logic.base.MBaseView;
import com.telnetor.sdk.logic.fail.FailActivity;
import com.telnetor.sdk.logic.success.SuccessActivity;
import com.telnetor.sdk.net.okhttp.CookieUtils;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.DisplayUtils;
import com.telnetor.sdk.utils.SDKApp;
import com.telnetor.sdk.utils.Utils;
import com.telnetor.sdk.widget.FailView;
import com.telnetor.sdk.widget.RefreshView;
import com.telnetor.sdk.widget.dialog.CommonDialog;
import com.telnetor.sdk.widget.paymentway.PaymentWayDialog;

import java.util.HashMap;

/**
 * 充值UI
 */
public class RechargeView extends MBaseView implements RechargeContract.View, View.OnClickListener, PaymentWayDialog.OnItemClickListener, RefreshView.OnEventClickListener, FailView.OnEventClickListener {
    /**
     * Receives every user action and gift, order and statistics request; assigned through
     * setPresenter after construction.
     */
    private RechargeContract.Presenter mPresenter;
    /**
     * Kept as FragmentActivity because the payment-way dialog is shown through its support
     * fragment manager.
     */
    private FragmentActivity mActivity;
    private TextView mTitle;
    private TextView mClose;
    private TextView mRechargeTypeText;
    private EditText mRechargeMoney;
    private ImageView mRechargeMoneyClearIcon;
    private View mRechargeGiftLayout;
    private TextView mRechargeGiftText;
    private TextView mRechargeGiftCount;
    private TextView mRechargeGiftError;
    private TextView mRechargeGiftRefresh;
    private ProgressBar mRechargeGiftLoading;
    private TextView mChangePaymentWayText;
    private View mPaymentWayLayout;
    private View mWeChatPaymentWayLayout;
    private View mAliPayPaymentWayLayout;
    private View mRechargeLayout;
    private TextView mRechargeLyoutMoney;
    private PaymentWayDialog mPaymentWayDialog;
    private View mPayLayout;
    private RefreshView mRefreshView;
    private FailView mFailView;
    private CommonDialog mCommonDialog;// 信息确认提示框
    private CommonDialog mOrderRepeatDialog;// 请勿重复支付提示框
    private CommonDialog mGiftErrorDialog;// 获取赠送推广币异常提示框
    private String mPayId;
    private String mChannelId;
    protected Order mPayOrder = null;
    private String mTitleName;
    /**
     * Chooses in paySuccess between the built-in SuccessActivity and a ResultManager callback;
     * also forwarded to FailActivity.
     */
    private boolean isPayResultsViewAvailable;// 支付结果页是否可用
    /**
     * Last applied payment way; becomes null when setPaymentWayData receives null, while mPayId
     * and mChannelId keep their previous values.
     */
    private WayToPayModel mWayToPayModel;
    /**
     * Parsed amount from the input box, 0.0 for empty or unparseable text; read by the gift logic
     * and by the pay button's range check.
     */
    private double money;

    /**
     * The cast throws ClassCastException for an activity that is not a FragmentActivity.
     */
    public RechargeView(Activity activity, View rootView) {
        this.mActivity = (FragmentActivity) activity;
        initView(rootView);
    }

    @Override
    public void setPresenter(RechargeContract.Presenter presenter) {
        this.mPresenter = presenter;
    }

    /**
     * The payment-way layout gets no click listener here; setPaymentWayDialogData adds it only
     * when more than one way is enabled.
     */
    private void initView(View rootView) {
        mClose = rootView.findViewById(R.id.pay58sdk_recharge_close_text);
        mTitle = rootView.findViewById(R.id.pay58sdk_recharge_title_text);
        mRechargeTypeText = rootView.findViewById(R.id.pay58sdk_recharge_type_text);
        mRechargeMoney = rootView.findViewById(R.id.pay58sdk_recharge_money);
        mRechargeMoneyClearIcon = rootView.findViewById(R.id.pay58sdk_recharge_clear_money_icon);
        mRechargeGiftLayout = rootView.findViewById(R.id.pay58sdk_recharge_gift_layout);
        mRechargeGiftText = rootView.findViewById(R.id.pay58sdk_recharge_gift_text);
        mRechargeGiftCount = rootView.findViewById(R.id.pay58sdk_recharge_gift_count);
        mRechargeGiftError = rootView.findViewById(R.id.pay58sdk_recharge_gift_error);
        mRechargeGiftRefresh = rootView.findViewById(R.id.pay58sdk_recharge_gift_refresh);
        mRechargeGiftLoading = rootView.findViewById(R.id.pay58sdk_get_gift_info_progress);
        mChangePaymentWayText = rootView.findViewById(R.id.pay58sdk_recharge_payment_way_text);
        mPaymentWayLayout = rootView.findViewById(R.id.pay58sdk_recharge_payment_way_layout);
        mWeChatPaymentWayLayout = rootView.findViewById(R.id.pay58sdk_payment_way_wechat_layout);
        mAliPayPaymentWayLayout = rootView.findViewById(R.id.pay58sdk_payment_way_alipay_layout);
        mRechargeLayout = rootView.findViewById(R.id.pay58sdk_recharge_to_pay);
        mRechargeLyoutMoney = rootView.findViewById(R.id.pay58sdk_recharge_to_pay_money);
        mPayLayout = rootView.findViewById(R.id.pay58sdk_recharge_layout);
        mRefreshView = rootView.findViewById(R.id.pay58sdk_recharge_refresh_view);
        mFailView = rootView.findViewById(R.id.pay58sdk_recharge_fail_view);
        mPaymentWayDialog = PaymentWayDialog.newInstance();
        mClose.setOnClickListener(this);
        mRechargeMoneyClearIcon.setOnClickListener(this);
        mRechargeGiftRefresh.setOnClickListener(this);
        mRechargeLayout.setOnClickListener(this);
        mPaymentWayDialog.setOnItemClickListener(this);
        mRefreshView.setOnEventClickListener(this);
        mFailView.setOnEventListener(this);
        mRechargeMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // setMoneyText may call setText, which re-enters this method before the outer call
            // resumes; because money is a field, the outer call then uses the inner value.
            // Example: typing "12.345" trims the box to "12.34", the inner call handles "12.34",
            // and the outer call sends "12.34" to the presenter as well.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // 输入框有变化就 设置充值金额
                money = parseDouble(s.toString());
                setMoneyText(s.toString());
                // Reads the box again instead of s, so a value trimmed by setMoneyText is what
                // reaches the presenter.
                mPresenter.setOrderMoney(mRechargeMoney.getText().toString());

                // 金额有变化就去请求推广币
                if (mRechargeGiftLayout.getVisibility() == View.VISIBLE) {
                    // Zero and over-limit amounts return early, so the order's orderMoney is not
                    // rewritten on those keystrokes.
                    if (money == 0.0) { //如果输入金额为0
                        mRechargeGiftCount.setText("--");
                        return;
                    } else if (money > 1000000.0) {
                        Toast.makeText(mActivity, "请填写小于100万元的充值" + mRechargeTypeText.getText().toString() + "，支持两位小数", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Starts an asynchronous lookup and shows only the spinner;
                        // setGiftInfoData later replaces it with the count or with the error and
                        // retry views.
                        mPresenter.getGiftInfo(false);
                        mRechargeGiftCount.setVisibility(View.GONE);
                        mRechargeGiftLoading.setVisibility(View.VISIBLE);
                        mRechargeGiftError.setVisibility(View.GONE);
                        mRechargeGiftRefresh.setVisibility(View.GONE);
                    }
                }
                // Stored as the double's string form, e.g. "12.34" or "50.0" for input "50".
                mPayOrder.setParameter("orderMoney", "" + money);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * On the network-error page (refresh view visible) it exits at once with a fail result;
     * otherwise it asks for confirmation.
     */
    public void showQuitDialog() {
        if (mRefreshView.getVisibility() == View.VISIBLE) {//网络异常页
            mPresenter.setFailResult();
            mPresenter.goBack();
            return;
        }
        // A dialog that is still showing blocks a second one; a stale, hidden one is dropped and
        // rebuilt.
        if (mCommonDialog != null) {// 弹窗正在显示则不再弹出
            if (mCommonDialog.isShowing()) {
                return;
            }
            mCommonDialog.dismiss();
            mCommonDialog = null;
        }

        // The enter button keeps the user on the page; only the cancel button sets the quit result
        // and leaves. Each choice is reported to statistics.
        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage("确认放弃支付吗？")
                .setEnterButton("再想想")
                .setCancelButton("去意已决")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.btn_common_cancel) {
                            if (mCommonDialog != null) {
                                mCommonDialog.dismiss();
                                mCommonDialog = null;

                                mPresenter.setQuitResult();
                                mPresenter.goBack();
                                mPresenter.sendStatisData("2","abandon");
                            }
                        } else if (view.getId() == R.id.btn_common_enter) {
                            if (mCommonDialog != null) {
                                mCommonDialog.dismiss();
                                mCommonDialog = null;
                                mPresenter.sendStatisData("2","think");
                            }
                        }
                    }
                })
                .create();
        mCommonDialog.show();
        // Dialog width is set to 70% of the screen, e.g. 756 px on a 1080 px wide screen.
        WindowManager.LayoutParams params = mCommonDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.pay58sdk_recharge_close_text) {// 关闭
            showQuitDialog();
            mPresenter.sendStatisData("2","cancle");
        } else if (id == R.id.pay58sdk_recharge_clear_money_icon) {// 清除输入框
            // Clearing the box re-enters the text watcher, which resets money to 0.0 and the
            // bottom amount to zero.
            mRechargeMoney.setText("");
            TextPaint tp = mRechargeMoney.getPaint();
            tp.setFakeBoldText(false);
            mPresenter.sendStatisData("2","empty");
        } else if (id == R.id.pay58sdk_recharge_gift_refresh) {// 刷新赠送数量
            mPresenter.getGiftInfo(true);
            mRechargeGiftLoading.setVisibility(View.VISIBLE);
            mRechargeGiftError.setVisibility(View.GONE);
            mRechargeGiftRefresh.setVisibility(View.GONE);
            mPresenter.sendStatisData("2","retry");
        } else if (id == R.id.pay58sdk_recharge_payment_way_layout) {// 更换支付方式
            // Adding a DialogFragment that is already added throws IllegalStateException, so a
            // dialog that is added, visible or being removed is left alone.
            if (mPaymentWayDialog.isAdded() || mPaymentWayDialog.isVisible() || mPaymentWayDialog.isRemoving()) {//正在显示
                return;
            }
            mPaymentWayDialog.show(mActivity.getSupportFragmentManager(), getClass().getName());
            // Marks the currently selected payment way as checked in the dialog.
            mPaymentWayDialog.setCheckedPayId(mPayId);
            mPresenter.sendStatisData("2","change");
        } else if (id == R.id.pay58sdk_recharge_to_pay) {// 去支付
            // Accepts amounts in (0, 1000000]; e.g. 0.0 from empty text shows the "enter a correct
            // amount" toast, and 1000000.01 shows the limit toast.
            if (money > 0.0 && money<=1000000.0) {//调用支付
                mPresenter.recharge();
            } else if (money > 1000000.0) {
                Toast.makeText(mActivity, "请填写小于100万元的充值" + mRechargeTypeText.getText().toString() + "，支持两位小数", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, "请填写正确的充值" + mRechargeTypeText.getText().toString() + "，支持两位小数", Toast.LENGTH_SHORT).show();
            }
            mPresenter.sendStatisData("2","retry");
        }
    }

    /**
     * Trims, then parses; any failure, including an empty string, gives 0.0. Example: " 8.5 "
     * gives 8.5 and "abc" gives 0.0.
     */
    private double parseDouble(String from) {
        try {
            return Double.parseDouble(from.trim());
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Stores the order used by the text watcher, the result screens and refreshes, and hands its
     * "cookie" parameter to CookieUtils.
     */
    @Override
    public void setOrderData(Order payOrder) {
        mPayOrder = payOrder;
        //保存cookie
        CookieUtils.setPpu(payOrder.getParameter("cookie"));
        // With no preset amount the user types one and the keyboard is shown; with a preset amount
        // the box is locked and only displays it.
        if (TextUtils.isEmpty(payOrder.getParameter("orderMoney"))) {//金额可编辑
            mRechargeMoney.setEnabled(true);
            mRechargeMoney.setFocusable(true);
            showSoftInput(mActivity, mRechargeMoney);
        } else {//金额不可编辑 仅展示
            mRechargeMoney.setEnabled(false);
            mRechargeMoney.setFocusable(false);
            // setText runs the text watcher, which now finds mPayOrder set and may rewrite
            // orderMoney, e.g. "50" becomes "50.0".
            mRechargeMoney.setText(Utils.fromatNumber(parseDouble(payOrder.getParameter("orderMoney"))));
            mRechargeMoney.setTextSize(30);
            mRechargeMoneyClearIcon.setVisibility(View.GONE);

        }
        // Copies orderMoney as it stands after the watcher ran, so signMoney may hold the
        // rewritten form.
        mPayOrder.setParameter("signMoney", payOrder.getParameter("orderMoney"));

    }

    @Override
    public void setPayResultsViewAvailable(boolean isPayResultsViewAvailable) {
        this.isPayResultsViewAvailable = isPayResultsViewAvailable;
    }

    /**
     * Swaps the network-error page with the pay layout; showQuitDialog checks this page's
     * visibility to decide whether to exit directly.
     */
    @Override
    public void setRefreshViewVisible(boolean IsVisible) {
        mRefreshView.setVisibility(IsVisible ? View.VISIBLE : View.GONE);
        mPayLayout.setVisibility(IsVisible ? View.GONE : View.VISIBLE);
        mClose.setVisibility(IsVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showFailView() {
        mTitle.setText("充值");
        mFailView.setVisibility(View.VISIBLE);
        mPayLayout.setVisibility(View.GONE);
        mClose.setVisibility(View.GONE);
    }

    /**
     * Also called from onItemClick, so a choice made in the dialog takes the same path as the
     * default way pushed by the presenter.
     */
    @Override
    public void setPaymentWayData(WayToPayModel wayToPayModel) {
        this.mWayToPayModel = wayToPayModel;
        if (wayToPayModel == null) {
            return;
        }
        String payId = wayToPayModel.payId;
        mPayId = payId;
        mChannelId = wayToPayModel.id;
        // Only "wechat" and "alipay" switch the visible row; any other payId still updates mPayId
        // and mChannelId but leaves the rows as they were.
        if (TextUtils.equals(payId, "wechat")) { //微信支付
            mWeChatPaymentWayLayout.setVisibility(View.VISIBLE);
            mAliPayPaymentWayLayout.setVisibility(View.GONE);
            mPresenter.sendStatisData("2","wxPay");
        } else if (TextUtils.equals(wayToPayModel.payId, "alipay")) {//支付宝支付
            mWeChatPaymentWayLayout.setVisibility(View.GONE);
            mAliPayPaymentWayLayout.setVisibility(View.VISIBLE);
            mPresenter.sendStatisData("2","zfbPay");
        }
    }

    /**
     * Counts the enabled ways in the "payenable" map; e.g. both enabled gives 2, which makes the
     * payment-way row clickable, while one enabled hides the "change" text. Without the map
     * neither happens.
     */
    @Override
    public void setPaymentWayDialogData(Bundle bundle) {
        // 判断是否可弹窗 mPaymentLayout 可点
        HashMap<String, Boolean> payenable = (HashMap<String, Boolean>) bundle.get("payenable");
        if (payenable != null) {
            int count = 0;
            for (String payid : payenable.keySet()) {
                if (payenable.get(payid)) {
                    count++;
                }
            }
            if (count > 1) {
                mPaymentWayLayout.setOnClickListener(this);
            } else {
                mChangePaymentWayText.setVisibility(View.GONE);
            }
        }

        // The bundle reaches the dialog whatever the count.
        mPaymentWayDialog.setData(bundle);


    }

    /**
     * A null model changes nothing. Otherwise it sets the title, input labels and text size, and
     * decides whether the gift section exists.
     */
    @Override
    public void setAccountInfoData(AccountInfoModel accoutInfo) {
        if (accoutInfo != null) {
            mTitleName = accoutInfo.accountName + "充值";
            mTitle.setText(mTitleName);
            mRechargeTypeText.setText(accoutInfo.inputTitle);
            mRechargeMoney.setHint(accoutInfo.inputMsg);
            if (TextUtils.isEmpty(mRechargeMoney.getText().toString())) {
                mRechargeMoney.setTextSize(17);
            } else {
                mRechargeMoney.setTextSize(30);
            }
            // Gift visibility set here also gates gift requests in the text watcher, so with an
            // empty giftMsg no gift lookup is ever made.
            if (!TextUtils.isEmpty(accoutInfo.giftMsg)) {
                mRechargeGiftLayout.setVisibility(View.VISIBLE);
                mRechargeGiftText.setText(accoutInfo.giftMsg + "：");

                // 请求推广币
                if (money == 0.0) { //如果输入金额为0
                    mRechargeGiftCount.setText("--");
                } else if (money > 1000000.0) {
                    Toast.makeText(mActivity, "请填写小于100万元的充值" + mRechargeTypeText.getText().toString() + "，支持两位小数", Toast.LENGTH_SHORT).show();
                } else {
                    mPresenter.getGiftInfo(false);
                    mRechargeGiftCount.setVisibility(View.GONE);
                    mRechargeGiftLoading.setVisibility(View.VISIBLE);
                    mRechargeGiftError.setVisibility(View.GONE);
                    mRechargeGiftRefresh.setVisibility(View.GONE);
                }
            } else {
                mRechargeGiftLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null model means the lookup failed: the error text and retry button appear. An empty
     * giftMoney is shown as "0". The spinner is hidden in both cases.
     */
    @Override
    public void setGiftInfoData(GiftInfoModel giftInfo) {
        if (giftInfo != null) {
            mRechargeGiftCount.setVisibility(View.VISIBLE);
            mRechargeGiftError.setVisibility(View.GONE);
            mRechargeGiftRefresh.setVisibility(View.GONE);
            if (TextUtils.isEmpty(giftInfo.giftMoney)) {
                mRechargeGiftCount.setText("0");
            } else {
                mRechargeGiftCount.setText(giftInfo.giftMoney);
            }
        } else {
            mRechargeGiftCount.setVisibility(View.GONE);
            mRechargeGiftError.setVisibility(View.VISIBLE);
            mRechargeGiftRefresh.setVisibility(View.VISIBLE);
        }
        mRechargeGiftLoading.setVisibility(View.GONE);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates to the loading dialog helper inherited from MBaseView.
     */
    @Override
    public void showLoadingView(String platform) {
        showLoadingDialog(mActivity, platform);
    }

    /**
     * 确认提示框
     */
    @Override
    public void showCommonDialog(String message, String enter) {
        if (mCommonDialog != null) {// 弹窗正在显示则不再弹出
            if (mCommonDialog.isShowing()) {
                return;
            }
            mCommonDialog.dismiss();
            mCommonDialog = null;
        }

        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage(message)
                .setEnterButton(enter)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCommonDialog != null) {
                            mCommonDialog.dismiss();
                            mCommonDialog = null;
                            mPresenter.sendStatisData("2","confirm");
                        }
                    }
                })
                .create();
        mCommonDialog.show();

        WindowManager.LayoutParams params = mCommonDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(params);
    }

    /**
     * 确认失败提示框
     */
    @Override
    public void showErrorDialog(String message) {
        if (mCommonDialog != null) {// 弹窗正在显示则不再弹出
            if (mCommonDialog.isShowing()) {
                return;
            }
            mCommonDialog.dismiss();
            mCommonDialog = null;
        }

        mCommonDialog = new CommonDialog.Builder(mActivity)
                .setMessage(message)
                .setEnterButton(R.string.ok)
                .setIcon(R.drawable.pay58sdk_fail_icon_small)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCommonDialog != null) {
                            mCommonDialog.dismiss();
                            mCommonDialog = null;

                            mPresenter.setFailResult();
                            mPresenter.goBack();
                            mPresenter.sendStatisData("2","confirm");
                        }

                    }
                })
                .create();
        mCommonDialog.show();

        WindowManager.LayoutParams params = mCommonDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mCommonDialog.getWindow().setAttributes(params);
    }

    /**
     * 网络错误提示框
     */
    @Override
    public void showNetErrorDialog() {
        showNetErrorDialog(mActivity);
    }

    /**
     * 获取赠送推广币异常
     */
    @Override
    public void showGiftErrorDialog() {
        if (mGiftErrorDialog != null) {// 弹窗正在显示则不再弹出
            if (mGiftErrorDialog.isShowing()) {
                return;
            } else {
                mGiftErrorDialog.dismiss();
                mGiftErrorDialog = null;
            }
        }
        mGiftErrorDialog = new CommonDialog.Builder(mActivity)
                .setMessage("赠送数量查询异常，您可以付款后联系客服补偿赠送推广币，或稍后再试")
                .setEnterButton("继续付款")
                .setCancelButton("取消充值")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.btn_common_cancel) {
                            if (mGiftErrorDialog != null) {
                                mGiftErrorDialog.dismiss();
                                mGiftErrorDialog = null;

                                mPresenter.setQuitResult();
                                mPresenter.goBack();
                                mPresenter.sendStatisData("2","failedQueryCancel");
                            }
                        } else if (view.getId() == R.id.btn_common_enter) {
                            if (mGiftErrorDialog != null) {
                                mGiftErrorDialog.dismiss();
                                mGiftErrorDialog = null;
                                mPresenter.sendStatisData("2","failedQuerySubmit");
                            }
                        }
                    }
                })
                .create();
        mGiftErrorDialog.show();

        WindowManager.LayoutParams params = mGiftErrorDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mGiftErrorDialog.getWindow().setAttributes(params);
    }

    /**
     * 请勿重复支付提示框
     */
    @Override
    public void showOrderRepeatDialog() {
        if (mOrderRepeatDialog != null) {// 弹窗正在显示则不再弹出
            if (mOrderRepeatDialog.isShowing()) {
                return;
            }
            mOrderRepeatDialog.dismiss();
            mOrderRepeatDialog = null;
        }

        mOrderRepeatDialog = new CommonDialog.Builder(mActivity)
                .setMessage("请勿重复支付")
                .setEnterButton(R.string.ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOrderRepeatDialog != null) {
                            mOrderRepeatDialog.dismiss();
                            mOrderRepeatDialog = null;
                            mPresenter.getOrder();
                        }
                    }
                })
                .create();
        mOrderRepeatDialog.show();
        WindowManager.LayoutParams params = mOrderRepeatDialog.getWindow().getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth(mActivity) * 0.7);
        mOrderRepeatDialog.getWindow().setAttributes(params);
    }

    /**
     * Both branches finish the activity; the callback branch reports result 0 with the success
     * message and calls SDKApp.release().
     */
    @Override
    public void paySuccess(OrderModel successInfo, AccountInfoModel mAccountInfo) {
        if (isPayResultsViewAvailable) {
            Intent intent = new Intent(mActivity, SuccessActivity.class);
            intent.putExtra("success_info", successInfo);
            intent.putExtra("order", mPayOrder);
            intent.putExtra("account_info", mAccountInfo);
            intent.putExtra("type","recharge");

            mActivity.startActivity(intent);
        } else {//开发者自定义结果页
            PayResult result = new PayResult();
            result.result = 0;
            result.message = mActivity.getString(R.string.dialog_pay_success);
            ResultManager.getIstance().resultCallback(result);

            SDKApp.release();
        }
        mActivity.finish();
    }

    /**
     * Reuses the single-button dialog, so a failure message does not close the screen.
     */
    @Override
    public void payFail(String errorMessage) {
        showCommonDialog(errorMessage, "确定");
    }

    /**
     * Passes the title, the launching intent's "balance_type", the order and the result-page flag,
     * then closes this screen.
     */
    @Override
    public void goFailActivity() {
        Intent intent = new Intent(mActivity, FailActivity.class);
        intent.putExtra("title", mTitleName);
        intent.putExtra("balanceType", mActivity.getIntent().getStringExtra("balance_type"));
        intent.putExtra("order", mPayOrder);
        intent.putExtra("payResultsViewAvailable", isPayResultsViewAvailable);
        mActivity.startActivity(intent);
        finish();
    }

    /**
     * Never returns null; an unset id becomes "", like getChannelId below.
     */
    @Override
    public String getPayId() {
        return TextUtils.isEmpty(mPayId) ? "" : mPayId;
    }

    @Override
    public String getChannelId() {
        return TextUtils.isEmpty(mChannelId) ? "" : mChannelId;
    }

    /**
     * Builds a new payment object on every call, as getWeChatPay below does.
     */
    @Override
    public Alipay getAliPay() {
        return new Alipay(mActivity, 1);
    }


    @Override
    public WeChatPay getWeChatPay(WeChatSignModel weChatSignModel) {
        return new WeChatPay(mActivity, weChatSignModel);
    }

    @Override
    public boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mActivity);
    }

    public void finish() {
        mActivity.finish();
    }

    public String getString(@StringRes int resId) {
        return mActivity.getString(resId);
    }

    /**
     * Selection from the payment-way dialog; setPaymentWayData also reports the matching
     * statistics event again.
     */
    @Override
    public void onItemClick(WayToPayModel wayToPayModel) {
        setPaymentWayData(wayToPayModel);
    }

    /**
     * Return button on the network-error page: exits with a fail result, as showQuitDialog does on
     * that page.
     */
    @Override
    public void onReturn() {
        mPresenter.sendStatisData("2","netExceptionReturn");
        mPresenter.setFailResult();
        mPresenter.goBack();
    }

    /**
     * Retry on the network-error page re-requests recharge info for the current order.
     */
    @Override
    public void onRefresh() {
        mPresenter.getRechargeInfo(mPayOrder);
        mPresenter.sendStatisData("2","netExceptionRefresh");
    }


    /**
     * 输入框文字变化 布局文字变化
     */
    private void setMoneyText(String text) {
        if (TextUtils.isEmpty(text)) {
            mRechargeLyoutMoney.setText(Utils.formatMoney(0));
            TextPaint tp = mRechargeMoney.getPaint();
            tp.setFakeBoldText(false);
            mRechargeMoney.setTextSize(17);
            mRechargeMoneyClearIcon.setVisibility(View.GONE);
        } else {
            mRechargeLyoutMoney.setText(Utils.formatMoney(parseDouble(text)));
            mRechargeMoney.getPaint().setFakeBoldText(true);
            mRechargeMoney.setTextSize(30);
            mRechargeMoneyClearIcon.setVisibility(View.VISIBLE);
            // Example: typing "." yields "0." with the cursor after it; parsing "0." gives 0.0.
            if (TextUtils.equals(".", text)) {
                mRechargeMoney.setText("0.");
                mRechargeMoney.setSelection(2);
            }
            if(text.contains(".")){
                // Splits the box's current text, not the argument; "0." splits to ["0"], so the
                // length check skips it.
                String[] strings = mRechargeMoney.getText().toString().split("\\.");
                if(strings.length >= 2){
                    int length = strings[1].length();
                    if(length>2){
                        // Example: "3.141" becomes "3.14" with the cursor at 4; only one character
                        // is removed per call.
                        mRechargeMoney.setText(text.subSequence(0,text.length()-1));
                        mRechargeMoney.setSelection(text.length()-1);
                    }
                }
            }else if(mRechargeMoney.getText().toString().length()>7){
                mRechargeMoney.setText(text.subSequence(0,7));
                mRechargeMoney.setSelection(7);
            }


        }
    }
    /**
     * 显示输入键盘
     */
    private void showSoftInput(final Context context, final EditText editText) {
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        Activity activity = (Activity) context;
        activity.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Reports "sucFinish", then exits with the fail result.
     */
    @Override
    public void onFinish() {
        mPresenter.sendStatisData("2","sucFinish");
        mPresenter.setFailResult();
        mPresenter.goBack();
    }
}
