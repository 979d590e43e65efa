package com.valmevio.jslibrary;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JsLibWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Injects the bridge script only when progress reports exactly 10, so a load that skips
        // that value gets no injection here.
        if (newProgress == 10){
            BridgeUtil.webViewLoadLocalJs(view,BridgeWebView.toLoadJs);
        }
        super.onProgressChanged(view, newProgress);
    }
}
