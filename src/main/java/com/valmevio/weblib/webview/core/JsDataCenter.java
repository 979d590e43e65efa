/*
 * A single process-wide hub that passes bridge calls from a web view to a JsProcessor and returns
 * the processor's results to page script by callback ID. handlerWebViewData records the calling
 * view. onSuccess, onProgress and onFail send results to that view until onDestroyView clears it.
 */
package com.valmevio.weblib.webview.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.jslibrary.JsProcessor;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

public class JsDataCenter implements IRequestCallBack {


    public BridgeWebView webView;

    public JsProcessor jsProcessor;

    public Gson gson;

    /**
     * Holder class: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    public static class SingletonInstance {
        public static final JsDataCenter instance = new JsDataCenter();
    }

    public static JsDataCenter getInstance() {
        return SingletonInstance.instance;
    }


    public void registerJsProcessor(JsProcessor jsProcessor) {
        this.jsProcessor = jsProcessor;
    }

    public void unRegisterJsProcessor() {
        jsProcessor = null;
    }

    public void handlerWebViewData(Context context, BridgeWebView webView, HashMap<String, Object> hashMap) {
        this.webView = webView;
        String path = (String) hashMap.get("path");
        // A message with no path is dropped before any processor work, though the view has already
        // been recorded.
        if (TextUtils.isEmpty(path)) return;

        // With no processor registered, a MisJsBridgeProcessor is created and given the view
        // before jsProcessor is used.
        if (jsProcessor == null) {
            new MisJsBridgeProcessor().onCreate(webView);
        }
        jsProcessor.handlerWebViewData(context, webView, hashMap, this);
    }


    public void onDestroyView() {
        if (gson != null) {
            gson = null;
        }
        if(webView!=null){
            webView=null;
        }
    }

    @Override
    public void onFail(String callbackID, String error, String descriptions, HashMap errorMessage) {
        // A cleared view or an empty callback ID ends the call; the description is sent as the
        // fail payload.
        if (webView == null || TextUtils.isEmpty(callbackID)) return;
        webView.callJSCallback(callbackID, "fail", descriptions);
    }

    @Override
    public void onProgress(String callbackID, Object progress, HashMap message) {
        if (webView == null || TextUtils.isEmpty(callbackID)) return;

        String data = "";
        // A non-empty message map takes priority and is sent as JSON. Otherwise a String progress
        // is sent as is, and anything else becomes "". The Gson is made once with HTML escaping
        // off, so characters such as < and > stay literal.
        if (message != null && message.size() > 0) {
            if (gson == null) {
                gson = new GsonBuilder().disableHtmlEscaping().create();
            }
            data = gson.toJson(message);
        } else if (progress != null && progress instanceof String) {
            data = (String) progress;
        }

        webView.callJSCallback(callbackID, "progress", data);
    }

    @Override
    public void onSuccess(final String callbackID, final Object data, HashMap message) {
        if (webView == null || TextUtils.isEmpty(callbackID)) return;

        String response = "";
        if (message != null && message.size() > 0) {
            if (gson == null) {
                gson = new GsonBuilder().disableHtmlEscaping().create();
            }
            response = gson.toJson(message);
        } else if (data != null && data instanceof String) {
            response = (String) data;
        }

        final String datas = response;

        // Posted to the view's thread. webView is checked again because onDestroyView may clear it
        // before the post runs.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                webView.callJSCallback(callbackID, "success", datas);
            }
        });
    }
}
