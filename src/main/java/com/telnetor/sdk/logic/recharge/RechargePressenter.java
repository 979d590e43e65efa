/*
 * Runs a recharge screen: it reads the order and a map of allowed payment methods from the
 * launching Intent, asks RechargeData for account and channel data, sends the recharge request,
 * hands the signed reply to Alipay or WeChat, and then queries the order to confirm payment. Every
 * network reply comes back through onUIThreadSuccess or onUIThreadFail and is routed by request ID
 * strings such as "getrechargeinfo", "getgiftinfo", "recharge" and "getorder". The fields
 * mPayResultCode, isPay, isCancelCallback and sdkScene link the payment callback, onResume and the
 * order query. setIntent must run first, because it creates mOrder and mRechargeData, which later
 * methods use. goBack reports the chosen PayResult and then releases the view.
 */
package com.telnetor.sdk.logic.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.core.model.AccountInfoModel;
import com.telnetor.sdk.core.model.ChannelInfo;
import com.telnetor.sdk.core.model.GiftInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.task.AsyncTaskManager;
import com.telnetor.sdk.order.AgentModel;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.ali.AlipaySignModel;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.LogUtils;

import java.util.HashMap;

/**
 * Implements two callback interfaces that share the simple name Pay58ResultCallback but come from
 * different packages; the overload from the second package forwards to the first, so both routes
 * run the same result logic.
 */
public class RechargePressenter extends IRequestUICallBack implements
        RechargeContract.Presenter, Pay58ResultCallback,
        com.telnetor.sdk.api.Pay58ResultCallback {

    /**
     * Tag given to RechargeData for its requests; goBack cancels every task under this tag.
     */
    private static final String TAG
            = RechargePressenter.class.getSimpleName();
    private RechargeView mView;
    private Order mOrder;
    private RechargeData mRechargeData;
    /**
     * Maps pay IDs ("cash", "alipay", "wechat") to whether each may be offered; it is filled from
     * the Intent and only ever narrowed to false when channel info arrives.
     */
    private HashMap<String, Boolean> mPayEnable;
    private Bundle mBundle;
    /**
     * Stays null until setFailResult, setQuitResult or an order query assigns it, so goBack can
     * report null.
     */
    private PayResult mPayResult = null;
    private ChannelInfo mChannelInfoModel;
    /**
     * Set to "home" when onResume triggers the query and to "success" after a payment callback; it
     * is passed to the order query and read back from its attach map.
     */
    private String sdkScene;
    /**
     * Set true after a failed or cancelled payment callback so that onResume does not query;
     * recharge resets it.
     */
    private boolean isCancelCallback;
    /**
     * Set true only after a WeChat request is sent, and cleared by any payment callback.
     */
    private boolean isPay;
    /**
     * Holds -1 for failure, 1 for order in progress, 3 for in progress after a return from the
     * background, or the raw code from the payment callback.
     */
    private int mPayResultCode;
    /**
     * Counts gift-info failures only while the request came from a user click.
     */
    private int getGiftErrorNumber;
    private boolean isClickGift;
    /**
     * Set in goBack so replies that were already queued do not touch the released view.
     */
    private boolean isDestory = false;//界面关闭后不再处理请求回调

    public RechargePressenter(RechargeView rechargeView) {
        this.mView = rechargeView;
        mView.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void setIntent(Intent intent) {
        try {
            mPayEnable
                    = (HashMap) intent.getSerializableExtra("payenable");
            mOrder = (Order) intent.getSerializableExtra("order");
            String mBalanceType = intent.getStringExtra("balance_type");
            boolean isShowPayResultsView = intent
                    .getBooleanExtra("pay_results_view_available", false);
            // Passes this presenter as the callback, so every RechargeData reply lands in
            // onUIThreadSuccess or onUIThreadFail.
            mRechargeData = new RechargeData(TAG, mBalanceType, this);
            mView.setOrderData(mOrder);
            mView.setPayResultsViewAvailable(isShowPayResultsView);
            mBundle = new Bundle();
            mBundle.putSerializable("payenable", mPayEnable);

            // Registers for both the current and the older WeChat result interfaces, so a result
            // from either one reaches pay58ResultCallback.
            ResultManager.getIstance().setWXResultListener(this);
            //兼容旧版的微信支付结果异步回调监听
            ResultManager.getIstance().setDeprecatedWXResultListener(this);

            //获取当前渠道的余额
            getRechargeInfo(mOrder);
            //上报统计数据

            sendStatisData("1","");
        } catch (Exception e) {

        }
    }

    /**
     * Code 1 gives an in-progress result and code 3 a home in-progress result; every other code,
     * cancel codes included, gives failure.
     */
    @Override
    public void setFailResult() {
        if (mPayResultCode == 1) {
            mPayResult = getInProgressResult();
        } else if (mPayResultCode == 3) {
            mPayResult = getHomeOrderInProgressResult();
        } else {
            mPayResult = getFailResult();
        }
    }

    /**
     * Cancels this screen's tasks before it reports the result so no new reply arrives afterwards;
     * isDestory then blocks callbacks that were already queued; mView is nulled last, so no method
     * that uses mView may run after this.
     */
    @Override
    public void goBack() {
        AsyncTaskManager.getInstance().clearTasksByWholeTag(TAG);
        ResultManager.getIstance().resultCallback(mPayResult);
        isDestory = true;
        mView.finish();
        mView = null;
    }


    /**
     * Unlike setFailResult, any code other than -1, 1 or 3 becomes a cancel result (-2); that
     * includes 0 and 9000, so a code of 0 left by the payment callback still reports as cancel.
     */
    @Override
    public void setQuitResult() {
        if (mPayResultCode == -1) {
            mPayResult = getFailResult();
        } else if (mPayResultCode == 1) {
            mPayResult = getInProgressResult();
        } else if (mPayResultCode == 3) {
            mPayResult = getHomeOrderInProgressResult();
        } else {
            mPayResult = getCancelResult();
        }
    }

    @Override
    public void setOrderMoney(String orderMoney) {
        mOrder.setParameter("orderMoney", orderMoney);
    }


    @Override
    public void getRechargeInfo(Order order) {
        mView.showLoadingView(
                mView.getString(R.string.pay58sdk_loading));
        mRechargeData.getRechargeInfo(order);
    }

    @Override
    public void getGiftInfo(boolean isClickGift) {
        this.isClickGift = isClickGift;
        mRechargeData.getGiftInfo(mOrder);
    }

    /**
     * Copies the selected channel and pay ID into the order before sending, and clears
     * isCancelCallback so a later onResume may query again.
     */
    @Override
    public void recharge() {
        if (mView.isNetworkAvailable()) {
            mView.showLoadingView(
                    mView.getString(R.string.pay58sdk_loading));
            mOrder.setParameter("channelId", mView.getChannelId());
            mOrder.setParameter("payWayPayId", mView.getPayId());
            mRechargeData.recharge(mOrder);
            isCancelCallback = false;

        } else {
            mView.showNetErrorDialog();
        }
    }

    @Override
    public void getOrder() {
        getOrder(mView.getString(R.string.loading_check_order_status));
    }

    /**
     * The query is skipped until a recharge reply has stored "payid" in the order, because before
     * that no payment exists to look up.
     */
    public void getOrder(String loadingMessage) {
        if (TextUtils
                .isEmpty(mOrder.getParameter("payid"))) {
            return;
        }
        mView.showLoadingView(loadingMessage);
        mRechargeData.getOrder(mOrder, sdkScene);
    }


    @Override
    public void sendStatisData(String action,String state) {
        mRechargeData.sendStatisData(mOrder,action,state);
    }

    /**
     * Only a WeChat payment that was sent and got no fail or cancel callback triggers a query
     * here; it covers a return to the app with no result, and it uses sdkScene "home" with an
     * empty loading message.
     */
    @Override
    public void onResume() {
        //判断是否是home键
        if (!isCancelCallback && isPay) {
            if (TextUtils.equals(mView.getPayId(), "wechat")) {
                //只有微信支付才会回到主动回调成功或失败
                sdkScene = "home";
                getOrder("");
            }

        }
    }

    /**
     * 支付主动回调结果
     */
    @Override
    public void pay58ResultCallback(PayResult result) {
        // Reads the callback as a ResultModel; -2 and -1 show the failure and block the onResume
        // query, 0 and 9000 start an order query, and any other code is stored with no further
        // action.
        mView.dismissLoadingDialog();
        ResultModel mAlipayResult = (ResultModel) result;
        mPayResultCode = mAlipayResult.result;
        isPay = false;
        sdkScene = "success";
        switch (mAlipayResult.result) {
            case -2:
            case -1:
                mView.payFail(mAlipayResult.message);
                isCancelCallback = true;
                LogUtils.e("tag",
                        "主动回调" + mAlipayResult.result + " " + mAlipayResult.message);
                break;
            case 0:
            case 9000:
                getOrder();
                break;
            default:
                break;
        }

    }

    @Override
    public void onUIThreadSuccess(String requestID, Object dataModel,
                                  HashMap attach) {
        if (!isDestory) {
            mView.dismissLoadingDialog();
            // Cash is always disabled; Alipay or WeChat is disabled when the channel has no ID for
            // it. For example, if the Intent allows both but the channel's wechat ID is empty,
            // WeChat becomes false and the default becomes Alipay.
            if (TextUtils.equals("getrechargeinfo",
                    requestID)) {
                // 充值信息返回
                if (attach != null) {
                    mView.setRefreshViewVisible(false);
                    AccountInfoModel accountInfoModel
                            = (AccountInfoModel) attach.get("accountInfo");
                    mChannelInfoModel
                            = (ChannelInfo) attach.get("channelInfo");
                    if (accountInfoModel != null) {
                        mView.setAccountInfoData(accountInfoModel);
                    }
                    if (mChannelInfoModel != null) {
                        //不处理现金充值
                        mPayEnable.put("cash", false);
                        if (TextUtils.isEmpty(mChannelInfoModel.alipay)) {
                            mPayEnable.put("alipay", false);
                        }

                        if (TextUtils.isEmpty(mChannelInfoModel.wechat)) {
                            mPayEnable.put("wechat", false);
                        }

                        mBundle.putSerializable("payenable", mPayEnable);
                        mBundle.putSerializable("pay_channel_info",
                                mChannelInfoModel);
                        mView.setPaymentWayDialogData(mBundle);
                        mView.setPaymentWayData(
                                getDefalutPayWay());
                    }
                }

            } else if (TextUtils
                    .equals("getgiftinfo",
                            requestID)) {
                GiftInfoModel mGiftInfoModel = ((GiftInfoModel) dataModel);
                mView.setGiftInfoData(mGiftInfoModel);
            } else if (TextUtils
                    .equals("recharge",
                            requestID)) {
                // This branch reads attach without a null check. Code "0" starts payment for the
                // selected method, and code "2" means the order must go through an agent.
                String code = (String) attach.get("code");
                if (TextUtils.equals("0", code)) {
                    String payId = mView.getPayId();
                    if (TextUtils.equals(payId, "alipay")) {
                        AlipaySignModel alipaySignModel
                                = (AlipaySignModel) dataModel;
                        // The payid is stored before payment starts, so the later getOrder call
                        // can run.
                        mOrder.setParameter("payid",
                                alipaySignModel.payid);
                        //开始支付宝支付
                        alipay(alipaySignModel);
                    } else if (TextUtils
                            .equals(payId, "wechat")) {
                        WeChatSignModel weChatSignModel
                                = (WeChatSignModel) dataModel;
                        mOrder.setParameter("payid", weChatSignModel.payid);
                        //开始微信支付
                        weChatPay(weChatSignModel);
                        // Only WeChat sets isPay, so only WeChat takes part in the query on
                        // resume.
                        isPay = true;
                    }

                } else if (TextUtils.equals("2", code)) {
                    //代理商充值
                    String errorString = mView
                            .getString(R.string.not_recharge_online);
                    AgentModel agent = ((AgentModel) dataModel);
                    // Replaces the string resource loaded just above with a fixed message that
                    // includes the agent's mobile number.
                    errorString = "请联系您的代理商完成充值\n\r联系方式：" + agent.mobile;
                    mView.showCommonDialog(errorString, mView
                            .getString(R.string.ok));

                }
            } else if ("getorder"
                    .equals(requestID)) {

                OrderModel orderModel = ((OrderModel) dataModel);
                AccountInfoModel mAccountInfoModel = null;
                if (attach != null) {
                    mAccountInfoModel = (AccountInfoModel) attach.get(
                            "accountInfo");
                    String sdkScene = ((String) attach
                            .get("sdkScene"));
                    if (TextUtils.equals(sdkScene, "home")) {
                        LogUtils.e("tag", "home 键 getOrder 返回");
                    }
                }
                // Only the status "success" counts as paid; any other status, or a missing order
                // model, sets a fail result and shows the failure dialog.
                if (orderModel != null) {
                    if (TextUtils
                            .equals(orderModel.status,
                                    "success")) {
                        mPayResult = getSuccessResult();
                        mView.paySuccess(orderModel, mAccountInfoModel);
                    } else {
                        mPayResult = getFailResult();
                        mView.showErrorDialog(
                                mView.getString(R.string.dialog_pay_fail));
                    }
                } else {
                    mPayResult = getFailResult();
                    mView.showErrorDialog(
                            mView.getString(R.string.dialog_pay_fail));
                }
            }
        }

    }

    @Override
    public void onUIThreadFail(String requestID, String errorType,
                               String errorMessage,
                               HashMap attach) {
        if (!isDestory) {
            mView.dismissLoadingDialog();
            String errorString = errorMessage;
            if (TextUtils.isEmpty(errorMessage) || TextUtils
                    .equals(errorMessage, "null")) {
                errorString
                        = mView.getString(R.string.request_error3);
            }
            // Every failed request sets the code to -1, gift and info requests included, so a
            // later setQuitResult reports failure unless the getorder branch below changes the
            // code.
            mPayResultCode = -1;
            if (TextUtils
                    .equals("getrechargeinfo",
                            requestID)) {
                // An empty error type, or one containing "Exception", shows the refresh view; a
                // server error type shows the fail view.
                if (TextUtils.isEmpty(errorType) || errorType
                        .contains("Exception")) {
                    mView.setRefreshViewVisible(
                            true);
                } else {
                    mView.showFailView();
                }
            } else if (TextUtils
                    .equals(
                            "getgiftinfo",
                            requestID)) {
                mView.setGiftInfoData(null);
                if (isClickGift) {
                    getGiftErrorNumber++;

                }
                // With the strict greater-than test, the dialog first shows on the fourth failure
                // counted from clicks.
                if (isClickGift && getGiftErrorNumber > 3) {
                    mView.showGiftErrorDialog();
                }
            } else if (TextUtils
                    .equals("recharge",
                            requestID)) {
                // Server error codes replace the message text with one that includes the code;
                // 100000 and 100052 get their own dialogs below.
                if (!TextUtils.isEmpty(errorType)) {
                    errorString = "出错啦！错误码：" + errorType;
                }
                //充值服务异常,错误码：100000;错误提示信息：充值服务繁忙,请重试和100052错误
                if (TextUtils.equals(errorType, "100000")) {
                    mView.showErrorDialog("出错了，请您稍后再试");
                } else if (TextUtils.equals(errorType, "100052")) {
                    mView.showOrderRepeatDialog();
                } else {
                    mView.showCommonDialog(errorString,
                            "确定");
                }
            } else {
                if (TextUtils
                        .equals("getorder",
                                requestID)) {
                    // An "order in progress" message maps to code 3 and an error dialog when the
                    // query came from onResume, and otherwise to code 1 and the fail screen.
                    if (!TextUtils.isEmpty(errorString) && errorString.contains("订单处理中")) {
                        //这里判断是否是在程序失去焦点的时候调用的

                        String sdkScene = ((String) attach
                                .get("sdkScene"));
                        if (TextUtils.equals(sdkScene, "home")) {
                            mPayResultCode = 3;
                            mView.showErrorDialog(
                                    mView.getString(R.string.order_query_fail));
                        } else {
                            //查询的只是1状态码
                            mPayResultCode = 1;
                            mView.goFailActivity();
                        }

                    } else {
                        mView.showErrorDialog(errorString);
                    }
                }
            }

        }

    }

    /**
     * 支付宝支付
     */
    private void alipay(AlipaySignModel alipaySignModel) {
        // The listener is this presenter, so the Alipay outcome returns through
        // pay58ResultCallback; a non-empty rechargeInfo string is passed on its own, and otherwise
        // the whole sign model is passed.
        if (alipaySignModel == null) {
            mView.showToast("支付订单错误");
            return;
        }
        mView.showLoadingView("正在支付...");
        Alipay alipay = mView.getAliPay();
        alipay.setPayResultListener(this);


        if (TextUtils.isEmpty(alipaySignModel.rechargeInfo)) {
            alipay.alipay(alipaySignModel);
        } else {
            alipay.alipay(alipaySignModel.rechargeInfo);
        }
    }

    /**
     * 微信支付
     */
    private void weChatPay(WeChatSignModel weChatSignModel) {
        // Checks first that WeChat is installed and then that it supports payment; only when both
        // pass is the request sent.
        WeChatPay mWeChatPay = mView.getWeChatPay(weChatSignModel);
        if (mWeChatPay.checkWXAppInstall()) {
            if (mWeChatPay.checkPaySupported()) {
                mWeChatPay.sendRequest();
            } else {
                mView.showCommonDialog(mView
                        .getString(R.string.WXApp_not_supported_pay), mView
                        .getString(R.string.ok));
            }
        } else {
            mView.showCommonDialog(mView
                    .getString(R.string.WXApp_not_install), mView
                    .getString(R.string.ok));
        }

    }


    /**
     * Every result built here has payType 1, and the code and message are taken as given.
     */
    private PayResult getPayResult(int payresultcode, String message) {
        PayResult data = new PayResult();
        data.payType = 1;
        data.result = payresultcode;
        data.message = message;
        return data;
    }

    private PayResult getSuccessResult() {
        return getPayResult(0,
                mView.getString(R.string.dialog_pay_success));
    }

    private PayResult getFailResult() {
        return getPayResult(-1,
                mView.getString(R.string.dialog_pay_fail));
    }

    private PayResult getCancelResult() {
        return getPayResult(-2,
                mView.getString(R.string.pay58sdk_rec_cancel));
    }

    private PayResult getInProgressResult() {
        return getPayResult(1,
                mView.getString(
                        R.string.dialog_pay_order_in_progress));
    }

    private PayResult getHomeOrderInProgressResult() {
        return getPayResult(3,
                mView.getString(
                        R.string.dialog_pay_home_order_in_progress));
    }

    // 获取默认的支付渠道，如果获取失败，由于现金充值屏蔽，因此返回null
    private WayToPayModel getDefalutPayWay() {
        // Prefers WeChat over Alipay; if neither is enabled, or channel info is missing, it
        // returns null because cash is never offered. The returned id is the channel's ID for that
        // method.
        WayToPayModel defalutpayway = new WayToPayModel();

        if (mChannelInfoModel == null) {
            return null;
        } else {
            if (mPayEnable.get("wechat")) {
                defalutpayway.payId = "wechat";
                defalutpayway.id = mChannelInfoModel.wechat;
                return defalutpayway;
            } else if (mPayEnable.get("alipay")) {
                defalutpayway.payId = "alipay";
                defalutpayway.id = mChannelInfoModel.alipay;
                return defalutpayway;
            } else {
                return null;
            }
        }
    }

    @Override
    //兼容旧版的微信支付结果异步回调监听
    public void pay58ResultCallback(com.telnetor.sdk.common.PayResult data) {
        // Casts the older result type to the current PayResult so both interfaces share one
        // handler.
        this.pay58ResultCallback((PayResult) data);
    }

}
