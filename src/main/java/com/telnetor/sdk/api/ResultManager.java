package com.telnetor.sdk.api;

import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.utils.WeChatResultUtil;

/**
 * 支付结果管理
 * <p>
 * The host app sets its result listener here and gets the final result of every SDK page. The
 * pages set the WeChat listeners: WeChat answers in the host app's WXPayEntryActivity, which hands
 * the answer on through wxResultCallback.
 */
public class ResultManager {

    private static ResultManager mInstance;

    private com.telnetor.sdk.base.api.Pay58ResultCallback mResultListener;
    private com.telnetor.sdk.base.api.Pay58ResultCallback mWXResultListener;
    private Pay58ResultCallback mDeprecatedWXResultListener;

    private ResultManager() {
    }

    public static ResultManager getIstance() {
        if (mInstance == null) {
            synchronized (ResultManager.class) {
                if (mInstance == null) {
                    mInstance = new ResultManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 设置支付结果监听（宿主应用）
     */
    public void setResultListener(com.telnetor.sdk.base.api.Pay58ResultCallback listener) {
        mResultListener = listener;
    }

    public void setWXResultListener(com.telnetor.sdk.base.api.Pay58ResultCallback listener) {
        mWXResultListener = listener;
    }

    /**
     * 兼容旧版的微信支付结果异步回调监听
     */
    public void setDeprecatedWXResultListener(Pay58ResultCallback listener) {
        mDeprecatedWXResultListener = listener;
    }

    /**
     * 最终结果回调给宿主应用
     */
    public void resultCallback(PayResult result) {
        if (mResultListener != null) {
            mResultListener.pay58ResultCallback(result);
        }
    }

    /**
     * 微信支付结果（WXPayEntryActivity.onResp: resp.errCode, resp.errStr）
     * The current listener gets it; the deprecated one only when no current listener is set.
     */
    public void wxResultCallback(int errCode, String errStr) {
        ResultModel model = new ResultModel();
        model.result = errCode < -2 ? -1 : errCode;
        model.message = WeChatResultUtil.getMsg(errCode, errStr);
        model.originalCode = errCode;
        model.originalMsg = errStr;
        if (mWXResultListener != null) {
            mWXResultListener.pay58ResultCallback(model);
        } else if (mDeprecatedWXResultListener != null) {
            mDeprecatedWXResultListener.pay58ResultCallback(model);
        }
    }
}
