/*
 * A WNBridgeWebView that creates a LoginH5ProtocolHandler for itself in both constructors,
 * registers it as the page protocol handler, and returns a LoginWebViewClient from
 * createViewClient. The loading view and the dispatch listener go to that client; the page action
 * goes to the handler. destroy releases the handler before the web view itself.
 */
package com.dortefen.loginsdk.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.dortefen.loginsdk.activity.IWebPageAction;
import com.dortefen.loginsdk.external.LoginH5ProtocolHandler;
import com.dortefen.loginsdk.views.base.RequestLoadingView;
import com.dortefen.loginsdk.webview.bridge.WNBridgeWebView;

/**
 * The SDK's web view: passport:// calls of its pages go to a LoginWebBridge, and page loads drive
 * the loading view and the page callbacks.
 */
public class LoginWebView extends WNBridgeWebView {
    private LoginH5ProtocolHandler protocolHandler;

    public LoginWebView(Context context) {
        super(context);
        init();
    }

    public LoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Runs after the super constructor, so the handler is registered on an already built base
        // view.
        protocolHandler = new LoginH5ProtocolHandler(this);
        setH5ProtocolHandler(protocolHandler);
    }

    @Override
    public BridgeWebViewClient createViewClient() {
        return new LoginWebViewClient();
    }

    public LoginH5ProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    public void setWebPageAction(IWebPageAction action) {
        if (protocolHandler != null) {
            protocolHandler.setWebPageAction(action);
        }
    }

    public void setRequestLoadingView(RequestLoadingView loadingView) {
        // Skipped silently when the client is not a LoginWebViewClient, e.g. when a subclass
        // overrides createViewClient.
        if (viewClient instanceof LoginWebViewClient) {
            ((LoginWebViewClient) viewClient).setLoadingView(loadingView);
        }
    }

    public void setWebCallback(LoginWebViewClient.DispatchListener listener) {
        if (viewClient instanceof LoginWebViewClient) {
            ((LoginWebViewClient) viewClient).setDispatchListener(listener);
        }
    }

    @Override
    public void destroy() {
        if (protocolHandler != null) {
            // Nulled so a setWebPageAction after destroy does nothing instead of reaching the
            // destroyed handler.
            protocolHandler.destroy();
            protocolHandler = null;
        }
        super.destroy();
    }
}
