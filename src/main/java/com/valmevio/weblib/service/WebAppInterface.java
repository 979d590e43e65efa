/*
 * Receives messages from page JavaScript, turns each into a routing map and hands it to
 * JsDataCenter on the WebView's thread.
 */
package com.valmevio.weblib.service;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.weblib.bean.RequestBean;
import com.valmevio.weblib.webview.core.JsDataCenter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class WebAppInterface {

    public Context context;
    public BridgeWebView webView;

    public WebAppInterface(Context context, BridgeWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * JS 调用入口，解析请求后在主线程交给 JsDataCenter 处理
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            // Decoding comes first, so the page must URL-encode its JSON; a '+' becomes a space.
            final String data = URLDecoder.decode(message, "UTF-8");
            if (data != null) {
                final RequestBean bean = new GsonBuilder().serializeNulls().create().fromJson(data, RequestBean.class);
                // Messages lacking a target or an action are dropped without any notice.
                if (bean != null && !TextUtils.isEmpty(bean.target) && !TextUtils.isEmpty(bean.action)) {
                    final HashMap<String, Object> params = new HashMap<>();
                    params.put("path", "college://" + bean.target + "/" + bean.action);
                    params.put("identifier", bean.identifier);
                    // The data payload is forwarded re-serialized as a JSON string, with null
                    // fields kept.
                    params.put("data", new GsonBuilder().serializeNulls().create().toJson(bean.data));
                    params.put("platform", "web");
                    // JavascriptInterface calls arrive on a WebView background thread, so handling
                    // is posted to the view's UI thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            JsDataCenter.getInstance()
                                    .handlerWebViewData(context, webView, params);
                        }
                    });
                }
            }
        } catch (UnsupportedEncodingException | RuntimeException e) {
            // Malformed JSON or decoding errors are only printed; this method sends nothing back
            // to JavaScript.
            e.printStackTrace();
        }
    }
}
