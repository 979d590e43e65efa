/*
 * Drives a WeChat contract-signing flow: it fetches a channel id, starts one of three signing
 * requests chosen by the pay type, hands the result to WeChat, then confirms the outcome with the
 * server. It ends by reporting a PayResult and finishing the view. Network results arrive through
 * the callback field, keyed by request id, and WeChat results arrive through pay58ResultCallback.
 * If the screen resumes without a WeChat result, onResume asks the server instead. setIntent must
 * run before any request method, because it creates mOrder and mRequestData.
 */
package com.telnetor.sdk.logic.contract;

import android.content.Intent;
import android.text.TextUtils;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.core.model.ContractInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.okhttp.CookieUtils;
import com.telnetor.sdk.net.task.AsyncTaskManager;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.pay.wechat.WeChatBusinessModel;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.LogUtils;

import java.util.HashMap;

public class ContractPresenter implements ContractContract.Presenter, Pay58ResultCallback, com.telnetor.sdk.api.Pay58ResultCallback {

    private static final String TAG = ContractPresenter.class.getSimpleName();

    private static final String CONTRACT = "contract";
    private static final String CONTRACT_RECHARGE = "contract_recharge";

    private ContractView mView;
    private Order mOrder;

    private RequestData mRequestData;
    /**
     * True from the moment a request is sent to WeChat until pay58ResultCallback runs; onResume
     * queries the server only while it is true.
     */
    private boolean signingContract = false;

    /**
     * Outcome handed to ResultManager by goBack. It can be overwritten several times; for example,
     * a cancel set by the WeChat callback survives the queryentrust handler when the contract
     * state is not "1".
     */
    private PayResult mPayResult;

    private boolean isCancelCallback;
    /**
     * Read from the intent extra "type", 3 when absent: 2 selects the entrust path, 4 the recharge
     * path, and any other value the contract-order path.
     */
    private int mPayType;

    /**
     * Sent with getorder; "home" (set by onResume) versus anything else decides whether a
     * still-processing order reports result 3 or 1.
     */
    private String sdkScene;
    protected boolean isDestory = false;

    ContractPresenter(ContractView view) {
        view.setPresenter(this);
        mView = view;
    }

    @Override
    public void start() {

    }

    public void setIntent(Intent intent) {
        mOrder = (Order) intent.getSerializableExtra("order");
        // The order's cookie parameter is handed to CookieUtils before getChannelInfo below sends
        // the first request.
        CookieUtils.setPpu(mOrder.getParameter("cookie"));
        mRequestData = new RequestData(TAG, callBack);
        mPayType = intent.getIntExtra("type", 3);
        getChannelInfo();

        // Registering through both the current and the deprecated listener lets WeChat results
        // reach this presenter through either Pay58ResultCallback interface.
        ResultManager.getIstance().setWXResultListener(this);
        // 旧的回调接口
        ResultManager.getIstance().setDeprecatedWXResultListener(this);
    }

    @Override
    public void getChannelInfo() {
        showLoading(R.string.signing_contract);
        mRequestData.getChannelInfo(mOrder);
    }

    @Override
    public void contractOrder() {
        showLoading(R.string.signing_contract);
        mRequestData.contractOrder(mOrder);
    }

    @Override
    public void contractRecharge() {
        showLoading(R.string.signing_contract);
        mRequestData.contractRecharge(mOrder);
    }

    @Override
    public void getOrder() {
        getOrder(R.string.loading_check_order_status);
    }

    public void getOrder(int ids) {
        // Without a payid, which is copied from the WeChat sign model after a contract order or
        // recharge, no query is sent, no loading is shown and goBack is not called.
        if (TextUtils.isEmpty(mOrder.getParameter("payid"))) {
            return;
        }
        showLoading(ids);
        mRequestData.getOrder(mOrder, sdkScene);
    }

    @Override
    public void getEntrustInfo() {
        showLoading(R.string.signing_contract);
        mRequestData.getEntrustInfo(mOrder);
    }

    @Override
    public void queryEntrust() {
        showLoading(R.string.query_signing_results);
        mRequestData.queryEntrust(mOrder);
    }

    @Override
    public void onResume() {
        // Covers returning from WeChat with no result callback: signingContract is still true, so
        // the outcome is fetched from the server, provided the order carries a contractCode.
        if (mOrder != null && signingContract && !isCancelCallback) {
            String contractCode = mOrder.getParameter("contractCode");
            if (!TextUtils.isEmpty(contractCode)) {
                if (mPayType == 2) {
                    queryEntrust();
                } else {
                    sdkScene = "home";
                    getOrder();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        isDestory = true;
    }

    //网络回调
    private IRequestUICallBack callBack = new IRequestUICallBack() {
        @Override
        public void onUIThreadSuccess(String mRequestID, Object mResultData, HashMap extra) {
            // Loading is dismissed even when destroyed, whereas the fail path below returns first.
            mView.dismissLoading();
            if (isDestory) {
                return;
            }
            if (TextUtils.equals(mRequestID, "getchannelinfo")) {
                String channelId = (String) mResultData;
                // An empty channel id starts no signing request and sets no result.
                if (!TextUtils.isEmpty(channelId)) {
                    mOrder.setParameter("channelId", channelId);
                    isCancelCallback = false;
                    if (mPayType == 2) {
                        getEntrustInfo();
                    } else if (mPayType == 4) {
                        contractRecharge();
                    } else {
                        contractOrder();
                    }
                }

            } else if (TextUtils.equals(mRequestID, "entrust")) {
                // The entrust path builds WeChatPay directly from the business model and skips the
                // install and support checks done in weChatPay.
                WeChatPay mWeChatPay = new WeChatPay(mView.getContext(), (WeChatBusinessModel) mResultData);
                mWeChatPay.entrustRequest();
                signingContract = true;
            } else if (TextUtils.equals(mRequestID, "queryentrust")) {
                if (TextUtils.equals((String) extra.get("contractState"), "1")) {//签约成功
                    String contractCode = (String) extra.get("contractCode");
                    mPayResult = getSuccessResult(contractCode);
                } else {
                    if (mPayResult != null && mPayResult.result == -2) {//取消支付
                        mPayResult = getCancelResult();// 取消支付
                    } else {
                        mPayResult = getFailResult();// 签约失败
                    }
                }
                goBack();
            } else if (TextUtils.equals(mRequestID, "pappay/contractorder")) {
                WeChatSignModel mWeChatSignModel = (WeChatSignModel) mResultData;
                if (mWeChatSignModel != null) {
                    // Stores the payid so a later getOrder can query this order; a null model
                    // leaves it unset, and weChatPay only shows a toast.
                    mOrder.setParameter("payid", mWeChatSignModel.payid);
                }
                weChatPay(mWeChatSignModel);
                signingContract = true;
            } else if (TextUtils.equals(mRequestID, "pappay/contractrecharge")) {
                WeChatSignModel mWeChatSignModel = (WeChatSignModel) mResultData;
                if (mWeChatSignModel != null) {
                    mOrder.setParameter("payid", mWeChatSignModel.payid);
                }
                weChatPay(mWeChatSignModel);
                signingContract = true;
            } else if (TextUtils.equals(mRequestID, "getorder")) {//获取订单信息
                OrderModel orderModel = (OrderModel) mResultData;
                ContractInfoModel contractInfo = null;
                if (extra != null) {
                    contractInfo = ((ContractInfoModel) extra.get("contractInfo"));
                }

                // Both the order and the contract info from extra are needed. Status "success"
                // with contractState "1" gives 0 plus the contract code, "success" with "0" gives
                // 2, and anything else gives -1.
                if (orderModel == null || contractInfo == null) {
                    mPayResult = getFailResult();
                } else {
                    String status = orderModel.status;
                    if (TextUtils.equals(status, "success") && TextUtils.equals(contractInfo.contractState, "1")) {//成功
                        mPayResult = getSuccessResult(contractInfo.contractCode);
                    } else if (TextUtils.equals(status, "success") && TextUtils.equals(contractInfo.contractState, "0")) {//支付成功，签约失败
                        mPayResult = getPaySuccessContractFailResult();
                    } else {
                        mPayResult = getFailResult();
                    }
                }
                goBack();
            }
        }

        @Override
        public void onUIThreadFail(String mRequestID, String respCode, String msg, HashMap extra) {
            if (isDestory) {
                return;
            }
            if (mView != null) {
                mView.dismissLoading();
            }
            if (TextUtils.equals(mRequestID, "getchannelinfo")) {
                mPayResult = getFailResult();
            } else if (TextUtils.equals(mRequestID, "entrust")) {
                mPayResult = getFailResult();
            } else if (TextUtils.equals(mRequestID, "queryentrust")) {
                mPayResult = getFailResult();
            } else if (TextUtils.equals(mRequestID, "pappay/contractorder")) {
                mPayResult = getFailResult();
            } else if (TextUtils.equals(mRequestID, "pappay/contractrecharge")) {
                mPayResult = getFailResult();
            } else if (TextUtils.equals(mRequestID, "getorder")) {
                // Only a getorder failure whose message contains the in-progress text is treated
                // as still processing, reporting 3 when extra's sdkScene is "home" and 1
                // otherwise; every other failed request reports -1.
                if (!TextUtils.isEmpty(msg) && msg.contains("订单处理中")) {
                    if (TextUtils.equals((String) extra.get("sdkScene"), "home")) {
                        mPayResult = getHomeOrderInProgressResult();
                    } else {
                        mPayResult = getInProgressResult();
                    }
                } else {
                    mPayResult = getFailResult();
                }
            }
            // Every failure ends the flow; an unlisted request id keeps whatever mPayResult held
            // before.
            goBack();
        }
    };

    private void weChatPay(WeChatSignModel mWeChatSignModel) {
        if (mWeChatSignModel == null) {
            mView.showToast("支付订单错误");// 支付订单为null
            return;
        }
        WeChatPay mWeChatPay = mView.getWeChatPay(mWeChatSignModel);
        // When WeChat is missing or cannot pay, the common dialog is shown; its button sets a fail
        // result and calls goBack.
        if (mWeChatPay.checkWXAppInstall()) {// 判断是否安装微信，没有则弹窗提示
            if (mWeChatPay.checkPaySupported()) {// 判断微信版本是否支持支付
                mWeChatPay.sendRequest();
            } else {
                mView.showCommonDialog(mView.getString(R.string.WXApp_not_supported_pay), mView.getString(R.string.ok));
            }
        } else {
            mView.showCommonDialog(mView.getString(R.string.WXApp_not_install), mView.getString(R.string.ok));
        }
    }

    private void showLoading(int ids) {
        if (mView != null) {
            mView.showLoading(mView.getString(ids));
        }
    }

    @Override
    public void pay58ResultCallback(PayResult payResult) {
        // 签约回调
        signingContract = false; // 微信回来；标志为false
        // Any sdkScene other than "home" makes a still-processing order report result 1 instead of
        // 3.
        sdkScene = "success";
        mView.dismissLoadingDialog(); // 微信回来，关闭加载框
        ResultModel result = (ResultModel) payResult;
        // 0 and 9000 confirm with the server. -2 records cancel, but pay type 2 still queries, so
        // a signed contract can replace it. -1 reports failure. Any other code calls nothing, so
        // goBack is not reached.
        switch (result.result) {
            case 0:
            case 9000:// 返回成功
                if (mPayType == 2) {
                    queryEntrust();
                } else {
                    getOrder();
                }
                break;
            case -2:// 取消支付
                mPayResult = getCancelResult();// 取消支付
                if (mPayType == 2) {
                    queryEntrust();
                } else {
                    goBack();
                    LogUtils.e("tag", "主动回调" + result.result + " " + result.message);
                }
                break;
            case -1:// 支付失败
                mPayResult = getFailResult();
                goBack();
                break;
        }
    }

    @Override
    public void pay58ResultCallback(com.telnetor.sdk.common.PayResult payResult) {
        // Forwards by casting, so the object must also be the base PayResult type and, in the
        // overload, a ResultModel; otherwise a ClassCastException is thrown.
        pay58ResultCallback((PayResult) payResult);
    }

    /**
     * Builds a result without extraMap. Codes used here: 0 success, -1 fail, -2 cancel, 1 in
     * progress, 3 in progress from home, 2 paid but not signed.
     */
    private PayResult getPayResult(int ResultCode, String msg) {
        PayResult payResult = new PayResult();
        payResult.payType = mPayType;
        payResult.result = ResultCode;
        payResult.message = msg;
        return payResult;
    }

    private PayResult getSuccessResult(String contractCode) {
        PayResult payResult = new PayResult();
        payResult.payType = mPayType;
        payResult.result = 0;
        payResult.message = mView.getString(R.string.entrust_success);
        payResult.extraMap = new HashMap<>();
        payResult.extraMap.put("contractCode", contractCode);
        return payResult;
    }

    private PayResult getFailResult() {
        return getPayResult(-1, mView.getString(R.string.entrust_fail));
    }

    private PayResult getCancelResult() {
        return getPayResult(-2, mView.getString(R.string.entrust_cancel));
    }

    private PayResult getInProgressResult() {
        return getPayResult(1, mView.getString(R.string.dialog_pay_order_in_progress));
    }

    private PayResult getHomeOrderInProgressResult() {
        return getPayResult(3, mView.getString(R.string.dialog_pay_home_order_in_progress));
    }

    private PayResult getPaySuccessContractFailResult() {
        return getPayResult(2, "支付成功，签约失败");
    }

    @Override
    public void goBack() {
        // Drops pending tasks under TAG, the tag given to RequestData, then reports mPayResult and
        // marks the presenter destroyed so late callbacks are ignored.
        AsyncTaskManager.getInstance().clearTasksByWholeTag(TAG);
        ResultManager.getIstance().resultCallback(mPayResult);
        isDestory = true;
        mView.finish();
    }

    @Override
    public void setFailResult() {
        // Called by the view's common dialog before goBack, so the caller receives a failure.
        mPayResult = getFailResult();
    }

}
