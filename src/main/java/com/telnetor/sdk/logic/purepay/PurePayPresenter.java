/*
 * Drives one payment to a final result that goes to ResultManager. setIntent reads the order and
 * channel, then each step returns through the shared callBack: the getinfo reply picks a channel
 * id and calls pay, and the pay reply launches WeChat or Alipay or handles a balance payment. The
 * SDK result in pay58ResultCallback then either ends with cancel or failure or triggers a getorder
 * status check. Each ending path stores mPayResult and calls goBack, which reports it and closes
 * the screen. onResume rechecks WeChat orders when the user comes back before any result arrived.
 */
package com.telnetor.sdk.logic.purepay;

import android.content.Intent;
import android.text.TextUtils;

import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.core.model.GetInfoModel;
import com.telnetor.sdk.core.model.OrderModel;
import com.telnetor.sdk.core.model.PayInfo;
import com.telnetor.sdk.logic.pay.PayData;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.okhttp.CookieUtils;
import com.telnetor.sdk.net.task.AsyncTaskManager;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.pay.ali.Alipay;
import com.telnetor.sdk.pay.ali.AlipaySignModel;
import com.telnetor.sdk.pay.wechat.WeChatPay;
import com.telnetor.sdk.pay.wechat.WeChatSignModel;
import com.telnetor.sdk.utils.LogUtils;

import java.util.HashMap;

public class PurePayPresenter implements PurePayContract.Presenter, Pay58ResultCallback {
    private PurePayView mView;
    private static final String TAG = PurePayPresenter.class.getSimpleName();
    private PayData mPayData;
    /**
     * Set by goBack and onDestroy; once true, request callbacks are ignored.
     */
    protected boolean isDestory = false;
    private PayResult mPayResult;
    private Order mPayOrder;
    private String mPayId;
    private double mPayMoney;
    private boolean mUseBalancePay;
    /**
     * True from the pay reply until the SDK result comes back; onResume queries the order only
     * while it is set.
     */
    private boolean isPay = false;
    /**
     * Passed to getOrder: "home" when the check comes from onResume, "success" after an SDK
     * success result.
     */
    private String sdkScene;
    /**
     * Set when the SDK reports a cancel, so a later onResume does not start an order check.
     */
    private boolean isCancelCallback;

    public PurePayPresenter(PurePayView view) {
        view.setPresenter(this);
        mView = view;
    }

    /**
     * Call once right after construction. It needs the order extra, sets the cookie from it and
     * builds mPayData before getInfo uses it. Registering as the WeChat result listener routes
     * WeChat outcomes into pay58ResultCallback.
     */
    protected void setIntent(Intent data) {
        mUseBalancePay = data.getBooleanExtra("use_balance_pay", false);
        mPayOrder = (Order) data.getSerializableExtra("order");
        CookieUtils.setPpu(mPayOrder.getParameter("cookie"));
        //对应的支付渠道的id
        mPayId = data.getStringExtra("way_of_pay");
        mPayData = new PayData(TAG, "300", callBack);
        getInfo(mPayOrder);
        ResultManager.getIstance().setWXResultListener(this);
    }

    @Override
    public void start() {
    }

    private void getInfo(Order order) {
        String loading = mView.getString(R.string.pay58sdk_loading);
        mView.showLoading(loading);
        mPayData.reqGetInfo(order);
    }

    public void pay(String channelId) {
        String loading = mView.getString(R.string.pay58sdk_loading);
        mView.showLoading(loading);
        //判断是否使用余额支付
        mPayOrder.setParameter("accountpay", mUseBalancePay ? "1" : "2");
        mPayOrder.setParameter("channelId", channelId);
        mPayOrder.setParameter("payWayPayId", getPayId());
        mPayData.createPay(mPayOrder);
        // Cleared for each new attempt, so an earlier cancel does not block onResume's order
        // check.
        isCancelCallback = false;
    }

    private void getOrder() {
        //如果没有支付id,则不去请求
        if (TextUtils.isEmpty(mPayOrder.getParameter("payid"))) {
            return;
        }
        String loading = mView.getString(R.string.loading_check_order_status);
        mView.showLoading(loading);
        // The payid checked above is only set by a successful pay reply, so no status check runs
        // before one.
        mPayData.getOrder(mPayOrder, sdkScene);
    }

    /**
     * Receives every PayData reply, told apart by the request id "getinfo", "pay" or "getorder";
     * both methods run on the UI thread.
     */
    private IRequestUICallBack callBack = new IRequestUICallBack() {
        @Override
        public void onUIThreadSuccess(String requestId, Object result, HashMap extra) {
            mView.dismissLoadingDialog();
            if (!isDestory) {
                if (TextUtils.equals(requestId, "getinfo")) {
                    GetInfoModel mGetInfoModel = (GetInfoModel) result;
                    if (mGetInfoModel != null) {
                        if (mGetInfoModel.channelInfo != null) {
                            // The flow continues only when the wechat channel id is non-empty,
                            // whichever channel mPayId names; otherwise the page closes with a
                            // failure.
                            if (!TextUtils.isEmpty(mGetInfoModel.channelInfo.wechat)) {
                                if (mUseBalancePay) {
                                    // mPayMoney is computed only for balance pay, so getPayId
                                    // below already knows whether the balance covers the order.
                                    mPayMoney = calcPayMoney(mPayOrder.getParameter("orderMoney"), mGetInfoModel.accountBalance);
                                }
                                // When getPayId is neither wechat nor alipay, for example
                                // "accountBalance", pay is called with an empty channel id.
                                String id = "";
                                if (TextUtils.equals(getPayId(), "wechat")) {
                                    id = mGetInfoModel.channelInfo.wechat;
                                } else if (TextUtils.equals(getPayId(), "alipay")) {
                                    id = mGetInfoModel.channelInfo.alipay;
                                }
                                pay(id);
                            } else {
                                //未知错误
                                mPayResult = getFailResult();
                                goBack();
                            }
                        } else {
                            //未知错误，点击关闭页面
                            mPayResult = getFailResult();
                            goBack();
                        }
                    } else {
                        //未知错误，点击关闭页面
                        mPayResult = getFailResult();
                        goBack();
                    }
                } else if (TextUtils.equals(requestId, "pay")) {
                    if (extra != null) {
                        String resCode = (String) extra.get("resCode");
                        // Only resCode "0" continues. The payid saved from the reply is what
                        // getOrder later needs.
                        if (TextUtils.equals("0", resCode)) {
                            String payid = getPayId();
                            if (TextUtils.equals(payid, "wechat")) {
                                WeChatSignModel model = (WeChatSignModel) result;
                                mPayOrder.setParameter("payid", model.payid);
                                weChatPay(model);
                            } else if (TextUtils.equals(payid, "alipay")) {
                                AlipaySignModel model = (AlipaySignModel) result;
                                mPayOrder.setParameter("payid", model.payid);
                                alipay(model);
                            } else {
                                // A balance payment returns its result directly, so it is wrapped
                                // in a ResultModel and passed to the same handler the SDKs use.
                                PayInfo model = (PayInfo) result;
                                mPayOrder.setParameter("payid", model.payId);
                                ResultModel resultModel = new ResultModel();
                                resultModel.result = model.result;
                                resultModel.message = model.message;
                                pay58ResultCallback(resultModel);
                            }
                        }
                        // Set whenever extra is present, even when resCode is not "0".
                        isPay = true;
                    }
                } else if (TextUtils.equals(requestId, "getorder")) {
                    OrderModel orderModel = (OrderModel) result;
                    if (orderModel != null) {
                        //0 - 支付成功
                        if (TextUtils.equals(orderModel.status, "success")) {
                            mPayResult = getSuccessResult();
                        } else { //1-支付失败
                            mPayResult = getFailResult();
                        }
                    } else { //1-支付失败
                        mPayResult = getFailResult();
                    }
                    goBack();
                }
            }
        }

        @Override
        public void onUIThreadFail(String requestId, String bizCode, String msg, HashMap extra) {
            if (!isDestory) {
                if (mView != null) {
                    mView.dismissLoadingDialog();
                }
                // An empty message, or the literal text "null", is replaced with a generic error
                // string.
                if (TextUtils.isEmpty(msg) || TextUtils.equals(msg, "null")) {
                    msg = mView.getString(R.string.request_error3);
                }
                if (TextUtils.equals(requestId, "getinfo")) {
                    mPayResult = getFailResult();
                } else if (TextUtils.equals(requestId, "pay")) {
                    String errorMsg;
                    if (!TextUtils.isEmpty(bizCode)) {
                        // A non-empty bizCode replaces the server message with an error-code text.
                        errorMsg = "出错啦！错误码：" + bizCode;
                    } else {
                        errorMsg = msg;
                    }
                    mPayResult = getFailResult(errorMsg);
                } else if (TextUtils.equals(requestId, "getorder")) {
                    // An in-progress message gives result 3 when the check came from onResume
                    // (scene "home") and result 1 otherwise. The sdkScene here is the one echoed
                    // back in extra, which shadows the field.
                    if (!TextUtils.isEmpty(msg) && msg.contains("订单处理中")) {
                        String sdkScene = (String) extra.get("sdkScene");
                        if (TextUtils.equals(sdkScene, "home")) {
                            mPayResult = getHomeOrderInProgressResult();
                        } else {
                            mPayResult = getInProgressResult();
                        }

                    } else {
                        //其他异常情况
                        mPayResult = getFailResult();
                    }
                }
                // Every failure path ends the page with whatever mPayResult now holds.
                goBack();
            }
        }
    };

    //计算金额：用户余额-订单金额
    private double calcPayMoney(String orderMoney, String accountBalance) {
        // Balance minus order amount. A balance of "50" and an order of "30" give 20, so getPayId
        // picks the balance; a balance of "10" gives -20, so the chosen channel is used.
        return parseDouble(accountBalance) - parseDouble(orderMoney);
    }

    private double parseDouble(String str) {
        double v = 0;
        try {
            // Null or unparseable text lands in the catch and yields 0; "abc" parses as 0.
            v = Double.parseDouble(str.trim());
        } catch (Exception e) {
        }
        return v;
    }

    private void weChatPay(WeChatSignModel signModel) {
        // A missing sign model only shows a toast and leaves the page open.
        if (signModel == null) {
            mView.showToast("支付订单错误");
            return;
        }
        WeChatPay weChatPay = mView.getWeChatPay(signModel);
        // If WeChat is missing or cannot pay, a dialog appears whose confirm button ends the
        // payment as failed.
        if (weChatPay.checkWXAppInstall()) {
            if (weChatPay.checkPaySupported()) {
                weChatPay.sendRequest();
            } else {
                String str = mView.getString(R.string.WXApp_not_supported_pay);
                String s = mView.getString(R.string.ok);
                mView.showCommonDialog(str, s);
            }
        } else {
            String str = mView.getString(R.string.WXApp_not_install);
            String s = mView.getString(R.string.ok);
            mView.showCommonDialog(str, s);
        }
    }

    private void alipay(AlipaySignModel orderInfo) {
        if (orderInfo == null) {
            mView.showToast("支付订单错误");
            return;
        }
        Alipay alipay = mView.getAliPay();
        // The listener routes Alipay outcomes into pay58ResultCallback.
        alipay.setPayResultListener(this); //设置支付结果监听
        // A non-empty rechargeInfo string is paid directly; otherwise the whole sign model is
        // passed.
        if (TextUtils.isEmpty(orderInfo.rechargeInfo)) {
            alipay.alipay(orderInfo);
        } else {
            alipay.alipay(orderInfo.rechargeInfo);
        }
    }

    private String getPayId() {
        String payId;
        // The balance is used only when requested and when mPayMoney is not negative. A balance
        // exactly equal to the order gives 0 and still selects "accountBalance".
        if (!mUseBalancePay || mPayMoney < 0) {
            payId = mPayId;
        } else {
            payId = "accountBalance";
        }
        return payId;
    }

    @Override
    public void pay58ResultCallback(PayResult data) {
        mView.dismissLoading();
        // Clearing isPay stops onResume from starting another order check once a result has
        // arrived.
        isPay = false;
        sdkScene = "success";
        ResultModel resultModel = (ResultModel) data;
        // -2 is cancel and -1 is failure, and each ends the page. 0 and 9000 both count as success
        // and are confirmed through getOrder. Any other code leaves the page open.
        switch (resultModel.result) {
            case -2: // 用户主动取消
                mPayResult = getCancelResult();
                isCancelCallback = true;
                LogUtils.e("tag", "主动回调"+resultModel.result+" "+ resultModel.message);
                goBack();
                break;
            case -1:
                mPayResult = getFailResult();
                goBack();
                break;
            case 0: // 支付成功
            case 9000:
                getOrder();
                break;
        }

    }

    private PayResult getFailResult() {
        return getPayResult(-1, mView.getString(R.string.dialog_pay_fail));
    }

    private PayResult getSuccessResult() {
        return getPayResult(0, mView.getString(R.string.dialog_pay_success));
    }

    private PayResult getFailResult(String errorMsg) {
        return getPayResult(-1, errorMsg);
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

    /**
     * payType is always 0. The result codes used are -1 fail, 0 success, -2 cancel, 1 in progress
     * and 3 in progress from the home scene.
     */
    private PayResult getPayResult(int result, String message) {
        PayResult data = new PayResult();
        data.payType = 0;
        data.result = result;
        data.message = message;
        return data;
    }

    @Override
    public void goBack() {
        // Pending requests tagged with TAG are cleared before the result is reported, and
        // isDestory turns any late reply into a no-op.
        AsyncTaskManager.getInstance().clearTasksByWholeTag(TAG);
        ResultManager.getIstance().resultCallback(mPayResult);
        isDestory = true;
        mView.finish();
    }

    @Override
    public void setFailResult() {
        // Called by the dialog confirm button in PurePayView before it calls goBack.
        mPayResult = getFailResult();
    }

    @Override
    public void onResume() {
        //从其他界面返回时，微信支付需查询订单状态
        if (!isCancelCallback && isPay) {
            if (TextUtils.equals(mPayId, "wechat")) {
                sdkScene = "home";
                getOrder();
            }
        }
    }

    @Override
    public void onDestroy() {
        isDestory = true;
    }
}
