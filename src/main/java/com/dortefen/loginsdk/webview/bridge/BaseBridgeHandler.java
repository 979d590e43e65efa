/*
 * A base for bridge handlers that answer H5 requests by calling the page's named JavaScript
 * callback. sendResult and sendResultWithData build a JSON object with code and msg, plus data for
 * the latter. sendResponse drops the reply if the page is unavailable and switches to the main
 * thread when needed. appendCommonParams adds a version and the request's tranParams.
 * executeCallback wraps the JSON in a JavaScript call. The WebView reference lives until
 * release(), which also cancels biometric work if it was flagged as running.
 */
package com.dortefen.loginsdk.webview.bridge;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.activity.IWebPageAction;
import com.dortefen.loginsdk.biometric.BiometricPresenter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.thread.MainThreadExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBridgeHandler {
    /**
     * Example: callback "cb" with data {"code":0} becomes javascript:cb({"code":0});
     */
    private static final String JS_CALL_FORMAT = "javascript:%s(%s);";
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;

    protected IWebPageAction pageAction;
    private WebView webView;

    /**
     * Set by subclasses; release() cancels biometric verification and tasks only when it is true.
     */
    protected boolean biometricRunning = false;

    public BaseBridgeHandler(final WebView webView) {
       this.webView = webView;
    }

    /**
     * 客户端回调给H5消息
     *
     * @param jsResponseData json数据
     */
    private void executeCallback(final WNBridgeRequest request, String jsResponseData) {
        // Replies are silently dropped when the request is null, the view was released, or the
        // page gave no callback name.
        if (null != request && null != getWebView() && !TextUtils.isEmpty(request.callbackName)) {
            try {
                String javaScriptCmd = String.format(JS_CALL_FORMAT, request.callbackName, jsResponseData);
                LOGGER.d("LoginH5ProtocolHandler", "execute callback h5 js : " + javaScriptCmd);
                // evaluateJavascript exists from KitKat; older versions run the same javascript:
                // URL through loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWebView().evaluateJavascript(javaScriptCmd, null);
                } else {
                    getWebView().loadUrl(javaScriptCmd);
                }

            } catch (Exception e) {
                LOGGER.d("BridgeWebView", "call h5 js exception", e);
            }

        }
    }

    /**
     * With an Activity host, unavailability means the activity is finishing. Otherwise, including
     * after release(), it means the view is null.
     */
    public boolean isUnavailable() {
        Activity activity = getActivity();
        if (null != activity) {
            return activity.isFinishing();
        } else {
            return null == getWebView();
        }
    }

    public void release() {
        if (null != webView) {
            webView = null;
        }

        if(biometricRunning){
            BiometricPresenter.cancelBiometricVerify();
            BiometricPresenter.removeBiometricAllTask();
        }
    }

    public void notifyLoadFinished() {
        if (null != pageAction) {
            pageAction.onLoadFinished();
        }
    }

    public void notifyLoading() {
        if (null != pageAction) {
            pageAction.onLoading();
        }
    }

    public void setPageAction(IWebPageAction webPageAction) {
        pageAction = webPageAction;
    }

    public void sendResponse(final WNBridgeRequest request, final String jsonData) {
        if (isUnavailable() || null == request) {
            return;
        }

        // 可能在子线程中调用，需切回主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executeCallback(request, appendCommonParams(request, jsonData));
        } else {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    executeCallback(request, appendCommonParams(request, jsonData));
                }
            });

        }
    }

    public void sendResult(final WNBridgeRequest request, final int code, final String msg) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);
            sendResponse(request, result.toString());
        } catch (Exception e) {
            LOGGER.d("BridgeWebView", "callBackH5 exception", e);
        }
    }

    public void sendResultWithData(final WNBridgeRequest request, final int code, final String msg, JSONObject data) {
        // If a put fails the partly filled object is still sent.
        JSONObject extras = new JSONObject();
        try {
            extras.put("code", code);
            extras.put("data", data);
            extras.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            LOGGER.d("BridgeWebView", "callBackH5 exception", e);
        }
        sendResponse(request, extras.toString());
    }

    @Nullable
    public Activity getActivity() {
        if (null == getWebView()) {
            return null;
        }

        if (getWebView().getContext() instanceof Activity) {
            return (Activity) getWebView().getContext();
        }
        return null;
    }

    public WebView getWebView() {
        return webView;
    }

    private String appendCommonParams(final WNBridgeRequest request, final String original) {
        String result = original;
        try {
            JSONObject extras = null;
            if (TextUtils.isEmpty(original) || "null".equalsIgnoreCase(original)) {
                extras = new JSONObject();
            } else {
                extras = new JSONObject(original);
            }
            extras.put("version", "2.4.3.26");
            // tranParams from the request is passed back unchanged in every reply that carries it.
            if (!TextUtils.isEmpty(request.tranParams)) {
                extras.put("tranParams", request.tranParams);
            }
            result = extras.toString();
        } catch (Exception e) {
            LOGGER.d("BridgeWebView", "addOtherParams2RespJson Exception ", e);
        }
        return result;
    }

    public void finishActivity() {
        Activity activity = getActivity();
        if (null != activity) {
            // release() runs first so the view reference is dropped and biometric work is
            // cancelled before the activity finishes.
            release();
            activity.finish();
        }
    }
}
