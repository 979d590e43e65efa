/*
 * Runs a payment screen. setIntent reads the order and options from the Intent, builds PayData and
 * requests order info. If the channel offers a transfer it also requests transfer account info,
 * then fills the view's payment-way choices. createPay sends the chosen channel, and a successful
 * "pay" response hands signed data to Alipay or WeChat, or feeds a direct result into
 * pay58ResultCallback, after which getOrder confirms the status. Network responses come back
 * through onUIThreadSuccess and onUIThreadFail, keyed by request ID, and mPayResult and
 * mPayResultCode decide what goBack reports through ResultManager.
 */
package com.telnetor.sdk.logic.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.core.model.ChannelInfo;
import com.telnetor.sdk.core.model.GetInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.core.model.PayInfo;
import com.telnetor.sdk.core.model.TransferInfoModel;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.task.AsyncTaskManager;
import com.telnetor.sdk.order.AgentModel;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.order.OrderDetailModel;
import com.telnetor.sdk.order.WayToPayModel;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.ali.AlipaySignModel;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.LogUtils;

import java.util.HashMap;
import java.util.List;

public class PayPresenter
        extends IRequestUICallBack
        implements PayContract.Presenter, Pay58ResultCallback, com.telnetor.sdk.api.Pay58ResultCallback {
    /**
     * Passed to PayData as its tag, and used by goBack to clear every task under this tag.
     */
    private static final String TAG         = PayPresenter.class.getSimpleName();
    private         boolean         isShowAccountInfo;
    private         PayView         mView;
    private         PayData         mPayData;
    /**
     * What goBack hands to ResultManager; it stays null if no success, fail, cancel or in-progress
     * result has been set.
     */
    private         PayResult       mPayResult     = null;
    /**
     * Filled from the Intent; createPay and the "pay" response later add the "accountpay",
     * "channelId", "payWayPayId" and "payid" parameters to it.
     */
    protected       Order           mPayOrder      = null;
    private Bundle mBundle;
    /**
     * Maps "wechat", "alipay" and "cash" to whether that way is offered; the getinfo and transfer
     * responses only ever switch entries to false.
     */
    private HashMap<String, Boolean> mPayEnable;
    private TransferInfoModel mTransferInfoModel;
    /**
     * Set by goBack; both request callbacks check it so late responses don't reach a finished
     * view.
     */
    protected       boolean         isDestory      = false;
    private         String          mBalanceType;
    /**
     * Codes seen here: -1 for a failed request or result, 1 for an order in progress, 3 for in
     * progress on a "home" query, and 0, 9000 or -2 from payment callbacks.
     */
    private int mPayResultCode;
    /**
     * Set when a payment callback reports -1 or -2 and cleared by createPay; while set, onResume
     * does not query the order.
     */
    private boolean isCancelCallback;
    /**
     * True once a WeChat request has been sent and false once any result callback arrives;
     * onResume uses it to query the order after returning from WeChat.
     */
    private boolean isPay;
    /**
     * Sent with each getOrder request: "home" for queries from onResume, "success" for queries
     * after a result callback.
     */
    private String sdkScene;
    private GetInfoModel mGetInfoModel;

    /**
     * Registers itself with the view so view actions reach this presenter.
     */
    public PayPresenter(PayView view){
        this.mView = view;
        view.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void setIntent(Intent data) {
        try {
            mPayOrder = (Order) data.getSerializableExtra("order");
            mPayEnable = (HashMap<String, Boolean>) data.getSerializableExtra("payenable");
            isShowAccountInfo = data.getBooleanExtra("AccountInformationAvailable", true);
            mBalanceType = data.getStringExtra("balance_type");
            boolean payCountDownAvailable = data.getBooleanExtra("pay_count_down_available", false);
            // Default count-down is 5 * 60 * 1000 = 300000 ms.
            long payCountDownTime = data.getLongExtra("pay_count_down_time", 5 * 60 * 1000);
            boolean orderDetailButton = data.getBooleanExtra("order_detail_button", false);
            List<OrderDetailModel> orderDetailModelList = (List<OrderDetailModel>) data.getSerializableExtra("order_detail_info");
            boolean payResultsViewAvailable = data.getBooleanExtra("pay_results_view_available", false);
            mView.setOrderData(mPayOrder);

            mView.setAccountInfoVisible(isShowAccountInfo);
            mView.setPayCountDownVisible(payCountDownAvailable, payCountDownTime);
            mView.setOrderDetailVisible(orderDetailButton, orderDetailModelList);
            mView.setPayResultsViewAvailable(payResultsViewAvailable);

            // Carries the payment-way dialog data; the getinfo and transfer handlers later add
            // channel and transfer info to it.
            mBundle = new Bundle();
            mBundle.putSerializable("payenable", mPayEnable);

            // Registers under both result-listener interfaces; the second pay58ResultCallback
            // overload forwards into the first, so either path gives the same handling.
            ResultManager.getIstance().setWXResultListener(this);
            ResultManager.getIstance().setDeprecatedWXResultListener(this);

            // Must be created before getInfo below, which calls through mPayData.
            mPayData = new PayData(TAG, mBalanceType, this);

            getInfo(mPayOrder);

            sendStatusData("1", "", mView.getBalancePayEnable());
        } catch (Exception e) {

        }

    }

    @Override
    public void goBack() {
        // Pending requests are cleared before the result is reported, and mView is nulled only
        // after finish.
        AsyncTaskManager.getInstance().clearTasksByWholeTag(TAG);
        ResultManager.getIstance().resultCallback(mPayResult);
        isDestory = true;
        mView.finish();
        mView = null;
    }

    @Override
    public void setFailResult() {
        // Code 1 becomes an in-progress result and code 3 a home in-progress result; any other
        // code, including 0, becomes a failure.
        if (mPayResultCode == 1) {//支付处理中
            mPayResult = getInProgressResult();
        } else if (mPayResultCode == 3) {
            mPayResult = getHomeOrderInProgressResult();
        } else {
            mPayResult = getFailResult();
        }
    }

    @Override
    public void setQuitResult() {
        // -1 is set by any failed request and by a failed payment result; 1 and 3 quit as in
        // progress. Every other code quits as a cancel.
        if (mPayResultCode == -1) {//支付失败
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
    public void getInfo(Order order) {
        // The order-info request needs the network; without it the request is not sent and a
        // network error dialog is shown.
        if (mView.isNetworkAvailable()) {
            mView.showLoadingView(mView.getString(R.string.pay58sdk_loading));
            mPayData.reqGetInfo(order);
        } else {
            mView.showNetErrorDialog();
        }
    }

    @Override
    public void getTransferAccount() {
        // Only reached from the getinfo success handler, when the channel has a non-empty transfer
        // value.
        mView.showLoadingView(mView.getString(R.string.pay58sdk_loading));
        mPayData.getTransferAccount(mPayOrder);
    }

    @Override
    public void createPay() {
        if (mView.isNetworkAvailable()) {
            mView.showLoadingView(mView.getString(R.string.pay58sdk_loading));
            // "1" asks for balance payment only when account info is shown and the view has
            // balance pay enabled; otherwise "2".
            if (isShowAccountInfo) {
                mPayOrder.setParameter("accountpay",
                        mView.getBalancePayEnable() ? "1" : "2");
            } else {
                mPayOrder.setParameter("accountpay", "2");
            }

            mPayOrder.setParameter("channelId", mView.getChannelId());
            mPayOrder.setParameter("payWayPayId", mView.getPayId());
            mPayData.createPay(mPayOrder);
            // Cleared so a later onResume after a WeChat payment can query the order again.
            isCancelCallback = false;

        } else {
            mView.showNetErrorDialog();
        }
    }

    @Override
    public void getOrder() {
        getOrder(mView.getString(R.string.loading_check_order_status));
    }

    public void getOrder(String loadingStr) {
        // "payid" is stored only by a successful "pay" response, so before that there is nothing
        // to query and no loading view is shown.
        if (TextUtils.isEmpty(mPayOrder.getParameter("payid"))) {
            return;
        }
        mView.showLoadingView(loadingStr);
        mPayData.getOrder(mPayOrder, sdkScene);
    }

    @Override
    public void sendStatusData(String type, String action, boolean isAccount) {
        // Encodes the flag the same way as "accountpay": "1" for true, "2" for false.
        mPayData.sendStatusData(mPayOrder, type, action, isAccount? "1" : "2");
    }

    @Override
    public void onResume() {
        // Queries the order only when returning from a WeChat payment with no result callback yet,
        // using an empty loading text.
        if (!isCancelCallback) {
            if (isPay) {
                // 微信支付返回后的处理
                if (TextUtils.equals(mView.getPayId(), "wechat")) {
                    sdkScene = "home";
                    getOrder("");
                }
            }
        }
    }

    @Override
    public void onUIThreadSuccess(String requestID, Object result, HashMap extra) {
        if (!isDestory) {
            mView.dismissLoadingDialog();
            if (TextUtils.equals(requestID, "getinfo")) {
                mView.setRefreshViewVisible(false);
                mGetInfoModel = (GetInfoModel) result;
                mView.setOrderInfoData(mGetInfoModel);
                if (mGetInfoModel != null) {
                    ChannelInfo channelInfo = mGetInfoModel.channelInfo;
                    // With a transfer channel, building the dialog waits for the transfer
                    // response; otherwise it happens right here.
                    if (channelInfo != null && !TextUtils.isEmpty(channelInfo.transfer)) {
                        getTransferAccount();
                    } else {
                        // Cash is switched off, and alipay or wechat are switched off when their
                        // channel id is empty, or both when channelInfo is null. Example: alipay
                        // set and wechat empty keeps alipay only if the Intent enabled it, so
                        // getDefalutPayWay picks alipay.
                        mPayEnable.put("cash", false);
                        if (channelInfo != null) {
                            if (TextUtils.isEmpty(channelInfo.alipay)) {
                                mPayEnable.put("alipay", false);
                            }
                            if (TextUtils.isEmpty(channelInfo.wechat)) {
                                mPayEnable.put("wechat", false);
                            }
                        } else {
                            mPayEnable.put("alipay", false);
                            mPayEnable.put("wechat", false);
                        }

                        mBundle.putSerializable("payenable", mPayEnable);
                        mBundle.putSerializable("pay_channel_info", mGetInfoModel.channelInfo);
                        mView.setPaymentWayDialogData(mBundle);
                        mView.setPaymentWayData(getDefalutPayWay());
                    }
                }
            } else if(TextUtils.equals(requestID, "gettransferaccount")){
                mTransferInfoModel = (TransferInfoModel) result;
                // A null response or an empty accountType turns cash off; otherwise the transfer
                // info goes to the view and the bundle.
                if (mTransferInfoModel == null || TextUtils.isEmpty(mTransferInfoModel.accountType)) {
                    mPayEnable.put("cash", false);
                    mBundle.putSerializable("payenable", mPayEnable);
                } else {
                    mView.setTrasnAccountInfo(mTransferInfoModel);
                    mBundle.putSerializable("pay_transfer_info", mTransferInfoModel);
                }

                // Relies on mGetInfoModel from the getinfo response that triggered this request.
                mBundle.putSerializable("pay_channel_info", mGetInfoModel.channelInfo);
                mView.setPaymentWayDialogData(mBundle);
                mView.setPaymentWayData(getDefalutPayWay());
            } else if (TextUtils.equals(requestID, "pay")) {
                if (extra != null) {
                    String resCode = (String) extra.get("resCode");
                    // resCode "0" starts payment, "2" shows the agents dialog, and any other code
                    // does nothing.
                    if (TextUtils.equals("0", resCode)) {
                        String payId = mView.getPayId();
                        if (TextUtils.equals(payId, "alipay")) {
                            AlipaySignModel bean = (AlipaySignModel) result;
                            // Stored so that getOrder can later query this payment.
                            mPayOrder.setParameter("payid", bean.payid);
                            alipay(bean);
                        } else if (TextUtils.equals(payId, "wechat")) {
                            WeChatSignModel bean = (WeChatSignModel) result;
                            mPayOrder.setParameter("payid", bean.payid);
                            weChatPay(bean);
                            // Only WeChat sets isPay, because its outcome is checked from onResume
                            // after the app switch.
                            isPay = true;
                        } else {
                            // Any other channel already carries its result, which is wrapped in a
                            // ResultModel and run through the same callback as the SDK results.
                            PayInfo bean = (PayInfo) result;
                            mPayOrder.setParameter("payid", bean.payId);
                            ResultModel resultModel = new ResultModel();
                            resultModel.result = bean.result;
                            resultModel.message = bean.message;
                            pay58ResultCallback(resultModel);
                        }
                    } else if (TextUtils.equals("2", resCode)) {
                        AgentModel agentModel = (AgentModel) result;
                        mView.showAgentsDialog(agentModel);
                    }
                }
            } else if (TextUtils.equals(requestID, "getorder")) {
                OrderModel orderModel = (OrderModel) result;
                // The "home" scene is only logged here; it does not change how the status is
                // handled.
                if (extra != null && TextUtils.equals((String) extra.get("sdkScene"),
                        "home")) {
                    LogUtils.e("tag", "home 键 getOrder 返回");
                }
                if (orderModel != null) {
                    // Only status "success" counts as paid; any other status, or a null model,
                    // records a failure and shows the fail dialog.
                    if (TextUtils.equals(orderModel.status, "success")) {
                        mPayResult = getSuccessResult();
                        mView.paySuccess(orderModel);
                    } else {
                        mPayResult = getFailResult();
                        mView.showErrorDialog(mView.getString(R.string.dialog_pay_fail));
                    }
                } else {
                    mPayResult = getFailResult();
                    mView.showErrorDialog(mView.getString(R.string.dialog_pay_fail));
                }

            }
        }
    }

    @Override
    public void onUIThreadFail(String requestID, String errCode, String errMsg, HashMap extra) {
        if (!isDestory) {
            mView.dismissLoadingDialog();
            // Falls back to a generic message when errMsg is empty or the literal text "null".
            if (TextUtils.isEmpty(errMsg) || TextUtils.equals(errMsg, "null")) {
                errMsg = mView.getString(R.string.request_error3);
            }
            // Every failure first records -1; the getorder branch below may replace it with 1 or
            // 3.
            mPayResultCode = -1;
            if (TextUtils.equals(requestID, "getinfo")) {
                mView.setRefreshViewVisible(true);
            } else if (TextUtils.equals(requestID, "gettransferaccount")) {
                // When the transfer lookup fails, cash is turned off and the dialog is still
                // filled from the other channels.
                mPayEnable.put("cash", false);
                mBundle.putSerializable("payenable", mPayEnable);
                mBundle.putSerializable("pay_channel_info", mGetInfoModel.channelInfo);
                mView.setPaymentWayDialogData(mBundle);
                mView.setPaymentWayData(getDefalutPayWay());
            } else if (TextUtils.equals(requestID, "pay")) {
                if (!TextUtils.isEmpty(errCode)) {
                    // A non-empty error code replaces the message, e.g. code 100123 gives the
                    // prefix text followed by "100123".
                    errMsg = "出错啦！错误码：" + errCode;
                }
                if(TextUtils.equals(errCode, "100052")) {
                    // 订单重复弹框
                    mView.showOrderRepeatDialog();
                } else if(TextUtils.equals(errCode, "100000")){
                    mView.showErrorDialog("出错了，请您稍后再试");
                } else {
                    // 其他信息提示
                    mView.showCommonDialog(errMsg,"确定");
                }
            } else if (TextUtils.equals(requestID, "getorder")) {
                // A message with the in-progress marker gives code 3 when the query came from
                // onResume ("home") and 1 otherwise.
                if (!TextUtils.isEmpty(errMsg) && errMsg.contains("订单处理中")) {
                    if (TextUtils.equals((String) extra.get("sdkScene"), "home")) {
                        mPayResultCode = 3;
                    } else {
                        mPayResultCode = 1;
                    }
                    mView.showErrorDialog(mView.getString(R.string.order_query_fail));
                } else {
                    mView.showErrorDialog(errMsg);
                }
            }
        }
    }

    /**
     * Chooses the preselected way in the order wechat, alipay, cash, taking the id from
     * channelInfo. For cash, the name and tag come from mTransferInfoModel. Returns null when
     * channelInfo is null or no way is enabled.
     */
    private WayToPayModel getDefalutPayWay() {
        WayToPayModel model = new WayToPayModel();
        if (mGetInfoModel.channelInfo == null) {
            return null;
        }
        if(mPayEnable.get("wechat")){
            model.payId = "wechat";
            model.id = mGetInfoModel.channelInfo.wechat;
        } else if (mPayEnable.get("alipay")) {
            model.payId = "alipay";
            model.id = mGetInfoModel.channelInfo.alipay;
        } else if (mPayEnable.get("cash")) {
            model.payId = "cash";
            model.id = mGetInfoModel.channelInfo.transfer;
            model.name = mTransferInfoModel.accountName;
            model.tag = mTransferInfoModel.freeMoney;
        } else {
            model = null;
        }

        return model;
    }

    /**
     * Shows a loading view, registers this presenter for the Alipay result, and sends rechargeInfo
     * when it is present, otherwise the whole sign model.
     */
    private void alipay(com.telnetor.sdk.pay.ali.AlipaySignModel orderInfo) {
        if (orderInfo == null) {
            mView.showToast("支付订单错误");
            return;
        }

        mView.showLoadingView("正在支付...");

        Alipay mAlipay = mView.getAliPay();
        mAlipay.setPayResultListener(this);
        if (TextUtils.isEmpty(orderInfo.rechargeInfo)) {
            mAlipay.alipay(orderInfo);
        } else {
            mAlipay.alipay(orderInfo.rechargeInfo);
        }
    }

    /**
     * Sends the WeChat request only when the app is installed and supports payment; otherwise a
     * dialog says which check failed.
     */
    private void weChatPay(com.telnetor.sdk.pay.wechat.WeChatSignModel order) {
        if (order == null) {
            mView.showToast("支付订单错误");
            return;
        }

        WeChatPay wChatPay = mView.getWeChatPay(order);
        if (wChatPay.checkWXAppInstall()) {
            if (wChatPay.checkPaySupported()) {
                wChatPay.sendRequest();
            } else {
                mView.showCommonDialog(mView.getString(com.telnetor.sdk.R.string.WXApp_not_supported_pay), mView.getString(com.telnetor.sdk.R.string.ok));
            }
        } else {
            mView.showCommonDialog(mView.getString(com.telnetor.sdk.R.string.WXApp_not_install), mView.getString(com.telnetor.sdk.R.string.ok));
        }
    }

    /**
     * Every result built here has payType 0; the callers below fix the code and message for each
     * case.
     */
    private PayResult getPayResult(int payResult, String resultMsg) {
        PayResult mPayResult = new PayResult();
        mPayResult.payType = 0;
        mPayResult.result = payResult;
        mPayResult.message = resultMsg;
        return mPayResult;
    }

    private PayResult getSuccessResult() {
        return getPayResult(0, mView.getString(R.string.dialog_pay_success));
    }

    private PayResult getFailResult() {
        return getPayResult(-1, mView.getString(R.string.dialog_pay_fail));
    }

    private PayResult getCancelResult() {
        return getPayResult(-2, mView.getString(R.string.pay58sdk_rec_cancel));
    }

    private PayResult getInProgressResult() {
        return getPayResult(1, mView.getString(R.string.dialog_pay_order_in_progress));
    }
    private PayResult getHomeOrderInProgressResult() {
        return getPayResult(3, mView.getString(R.string.dialog_pay_home_order_in_progress));
    }

    @Override
    public void pay58ResultCallback(PayResult result) {
        // Casts the result to ResultModel and stores its code. 9000 or 0 queries the order with
        // scene "success"; -2 or -1 reports the failure and blocks the onResume query; any other
        // code is only stored. Clearing isPay stops onResume from querying again.
        mView.dismissLoadingDialog();

        ResultModel resultModel = ((ResultModel) result);
        mPayResultCode = resultModel.result;
        isPay = false;
        sdkScene = "success";
        switch (mPayResultCode) {
            case 9000:
            case 0:
                getOrder();
                break;
            case -2:
            case -1:
                mView.payFail(resultModel.message);
                isCancelCallback = true;
                LogUtils.e("tag", "主动回调" + resultModel.result + " " + resultModel.message);
                break;
        }
    }

    /**
     * Trims and parses the amount; on a null or non-numeric input it shows the money error dialog
     * and returns 0.
     */
    private double parseDouble(String money) {
        try {
            money = money.trim();
            return Double.parseDouble(money);
        } catch (Exception e) {
            mView.showErrorDialog(mView.getString(R.string.pay_money_error));
            return 0;
        }
    }

    @Override
    public void pay58ResultCallback(com.telnetor.sdk.common.PayResult Result) {
        pay58ResultCallback((PayResult) Result);
    }
}
