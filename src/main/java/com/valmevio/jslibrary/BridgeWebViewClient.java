package com.valmevio.jslibrary;

import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class BridgeWebViewClient extends WebViewClient {

    protected BridgeWebView webView;
    /**
     * History index seen at the previous onPageFinished. A repeated index makes getPreviousUrl
     * return an empty string, which forces reinjection.
     */
    protected int lastIndex = -1;
    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
        BridgeUtil.IS_LOAD = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
             if (url.startsWith("college://")) {
                 webView.handlerReturnData(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
    }

    public void onPageFinished(WebView view, String url) {

        String pre = getPreviousUrl(view);
        // An empty previous URL or a different host clears the flag. Moving from a.com/x to
        // a.com/y keeps it, while moving from a.com to b.com clears it.
        if (TextUtils.isEmpty(pre) || !compareHost(pre, url)){ //跨域
           BridgeUtil.IS_LOAD = false;
        }
        if (!BridgeUtil.IS_LOAD){
            BridgeUtil.webViewLoadLocalJs(view, BridgeWebView.toLoadJs);
            BridgeUtil.IS_LOAD = true;
        }
        super.onPageFinished(view,url);
    }



    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            // Any SSL error cancels the load.
            handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request.getUrl().toString().contains(".js")){
            Log.d("TAGCollege","===========" +" javascript" + request.getUrl());
        }
        if (request.getUrl().toString().contains("MSJSBridge")){
            Log.d("TAGCollege","===========" +"local javascript");
            try {
                // Serves the bundled asset as UTF-8 JavaScript. If opening it throws, the request
                // falls through to the default handling.
                return new WebResourceResponse("text/javascript", "UTF-8", webView.mContext.getAssets().open(BridgeWebView.toLoadJs));
            } catch (IOException e) {
                Log.d("CollegeWebClient","load local js file error");
            }
        }
        return super.shouldInterceptRequest(view,request);
    }


    private boolean compareHost(String pre,String url){
        if (TextUtils.isEmpty(pre)){
            return false;
        }
        Uri preUri = Uri.parse(pre);
        Uri urlUri = Uri.parse(url);
        String preHost = preUri.getHost();
        if(TextUtils.isEmpty(preHost)){
            return false;
        }
        String urlHost = urlUri.getHost();
        return preHost.equals(urlHost);
    }


    private String getPreviousUrl(WebView view) {
        WebBackForwardList history = view.copyBackForwardList();
        int currentIndex = 0;
        String preUrl = "";
        int size = history.getSize();
        currentIndex = history.getCurrentIndex();
        if (lastIndex == currentIndex){
            return "";
        }
        Log.d("CollegeTag","the history size "+history.getSize());
        int preIndex;
        // At the last entry the previous page is taken as the entry before it; otherwise it is the
        // entry after it. For example, with size 3 and index 1, entry 2 is read.
        if (currentIndex == size - 1){ //goforward is pressed
            preIndex = history.getCurrentIndex()-1;
            Log.d("CollegeTag","the goForward is occur");

        }else { //goBack or reload
            preIndex = history.getCurrentIndex()+1;
            Log.d("CollegeTag","the back or reload is occur");
        }


        // With a single history entry no URL is read and an empty string is returned.
        if (history.getSize() > 1) {
            //根据历史栈返回当前index的前一个index
           preUrl = history.getItemAtIndex(preIndex)
                    .getUrl();
        }
        lastIndex = currentIndex;
        return preUrl;

    }

}
