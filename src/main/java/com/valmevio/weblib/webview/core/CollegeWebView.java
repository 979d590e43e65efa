/*
 * A bridge web view that exposes WebAppInterface to page script as "AndroidInterface". It sends
 * viewDidAppear and viewDidDisappear window events on resume and pause. It hands bridge return
 * URLs first to the view's own callback and then to the shared JsDataCenter. recycle removes the
 * script interface and clears JsDataCenter's view.
 */
package com.valmevio.weblib.webview.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import com.valmevio.jslibrary.BridgeUtil;
import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.weblib.service.WebAppInterface;

import java.util.HashMap;

public class CollegeWebView extends BridgeWebView {

    public CollegeWebView(Context context) {
        // Each of the three constructors registers the same interface, so a view inflated from XML
        // gets it too.
        super(context);
        addJavascriptInterface(new WebAppInterface(this.mContext,this), "AndroidInterface");
    }

    public CollegeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new WebAppInterface(this.mContext,this), "AndroidInterface");
    }

    public CollegeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addJavascriptInterface(new WebAppInterface(this.mContext,this), "AndroidInterface");
    }

    public final void dispatchWindowEvent(String eventName, String detailWithJson) {
        // Example: onPause produces window.dispatchEvent(new
        // CustomEvent('viewDidDisappear',{detail:JSON.parse('{}')})). detailWithJson is placed
        // inside single quotes as given, so it must be JSON that fits in a single-quoted script
        // string. The script's result is discarded.
        final String javaScriptString = "javascript:" + String.format("window.dispatchEvent(new CustomEvent('%s',{detail:JSON.parse('%s')}))", eventName, detailWithJson);
        evaluateJavascript(javaScriptString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }


    @Override
    public void handlerReturnData(String url) {
        HashMap<String, Object> hashMap = BridgeUtil.getDataFromReturnUrl(url);
        // When no data map comes back from the URL, neither the callback nor JsDataCenter is
        // called.
        if (hashMap != null) {
            // 优先执行设置js调用回调
            if (mCallback != null) {
                mCallback.onCallBack(hashMap);
            }
            JsDataCenter.getInstance().handlerWebViewData(mContext,this,hashMap);
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
        String eventDetail = "{}";
        dispatchWindowEvent("viewDidDisappear", eventDetail);
    }

    @Override
    public void onResume() {
        super.onResume();
        String eventDetail = "{}";
        dispatchWindowEvent("viewDidAppear", eventDetail);
    }



    //回收该View
    @Override
    public  void recycle() {
        removeJavascriptInterface("AndroidInterface");
        JsDataCenter.getInstance().onDestroyView();
    }

}
