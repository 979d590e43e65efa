/*
 * A WebViewClient that drives a loading view and a DispatchListener from page lifecycle events,
 * keeping a per-load hasError flag. onPageStarted clears the flag and shows loading. Main-frame
 * errors set it and notify the listener. onPageFinished hides loading and hands the flag to
 * dispatchFinish. handleProtocolUrl refuses the first bridge URL that arrives while an error is
 * pending: it reports the error again and clears the flag. With no error pending, it delegates to
 * the protocol handler.
 */
package com.dortefen.loginsdk.webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.external.LoginH5ProtocolHandler;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.views.base.RequestLoadingView;
import com.dortefen.loginsdk.webview.bridge.WNBridgeWebView;

public class LoginWebViewClient extends WNBridgeWebView.BridgeWebViewClient {
    private static final String TAG = "LoginWebViewClient";
    /**
     * True from a qualifying load error until the next page start, a passport URL navigation, or
     * the next protocol URL.
     */
    private boolean hasError;

    @Nullable
    private RequestLoadingView loadingView;

    private DispatchListener listener;

    /**
     * 判断是否是 passport 打头 的 协议
     */
    private boolean isPassportUrl(String url) {
        // Returns false whenever protocolHandler is null, even though the check itself is static.
        boolean isPassport = false;
        if (null != protocolHandler) {
            isPassport = LoginH5ProtocolHandler.isPassportProtocol(url);
        } else {
            LOGGER.d(TAG, "isPassportProtocol: mH5ProtocolHandler is null");
        }
        return isPassport;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (null != loadingView) {
            loadingView.stateToNormal();
        }

        if(null != listener){
            listener.dispatchFinish(hasError);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        hasError = false;
        if (null != loadingView) {
            loadingView.stateToLoading("加载中...");
        }
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LOGGER.d(TAG, "onReceivedError:" + error.getErrorCode() + ":" + error.getDescription().toString());
        }

        if (null != loadingView) {
            loadingView.stateToNormal();
        }

        // On API 23+ only main-frame errors that are not ERROR_UNSUPPORTED_SCHEME set the flag and
        // notify. Below 23, and for subresources, this callback only hides the loading view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ERROR_UNSUPPORTED_SCHEME != error.getErrorCode() && request.isForMainFrame()) {
            hasError = true;
            if(null != listener){
                listener.dispatchError();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false without calling super lets the WebView load every URL itself, so the
        // base class's handleProtocolUrl check is not applied on this path.
        if(isPassportUrl(url)){
            hasError = false;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isPassportUrl(request.getUrl().toString())){
                hasError = false;
            }
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        LOGGER.d(TAG, "onReceivedError:" + description);
        hasError = true;
        if (null != loadingView) {
            loadingView.stateToNormal();
        }
        if(null != listener){
            listener.dispatchError();
        }
    }

    public void setLoadingView(RequestLoadingView loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public boolean handleProtocolUrl(String protocolUrl) {
        if (hasError) {
            // Posted because this can be reached from shouldInterceptRequest, which WebView calls
            // off the main thread, while the listener may touch UI.
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if(null != listener){
                        listener.dispatchError();
                    }
                }
            });

            // Cleared at once so only the first protocol URL after an error is refused and
            // re-reported.
            hasError = false;

            LOGGER.d(TAG, "WebError");
            return false;
        } else {
            // With no handler set every protocol URL is reported as not handled.
            return null != protocolHandler && protocolHandler.handleHybridRequest(protocolUrl);
        }
    }

    public void setDispatchListener(DispatchListener listener){
        this.listener = listener;
    }
    public interface DispatchListener{
        void dispatchError();
        void dispatchFinish(boolean isError);
    }
}
