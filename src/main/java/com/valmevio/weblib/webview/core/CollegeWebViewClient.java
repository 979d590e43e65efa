/*
 * Routes WebView page events and URL loading to the DefaultConfig in ConfigCache when one is set.
 * Otherwise it falls back to parent behavior or, for URL loading, to a built-in rule. It also
 * holds back network images until each page finishes and logs every load error to
 * CollegeLogClient.
 */
package com.valmevio.weblib.webview.core;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.jslibrary.BridgeWebViewClient;
import com.valmevio.logimpl.CollegeLogClient;
import com.valmevio.weblib.utils.LogUtil;
import com.valmevio.weblib.webview.configcache.ConfigCache;

public class CollegeWebViewClient extends BridgeWebViewClient {

    public CollegeWebViewClient(BridgeWebView webView) {
        super(webView);
    }

    public final boolean hasConfig(){
        return ConfigCache.getInstance().getConfig() != null;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        LogUtil.d("weblib", "--onPageFinished--" + url);
        view.getSettings().setBlockNetworkImage(false);
        /*拦截的具体逻辑*/
        if(hasConfig()){
            ConfigCache.getInstance().getConfig().onPageFinished(view, url);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtil.d("weblib", "--onPageStarted--" + url);

        // Blocked here and unblocked in onPageFinished, so a page's text loads before its network
        // images.
        view.getSettings().setBlockNetworkImage(true);

        if(hasConfig()){
            ConfigCache.getInstance().getConfig().onPageStarted(view, url, favicon);
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(hasConfig()){
            ConfigCache.getInstance().getConfig().onReceivedError(view, errorCode, description, failingUrl);
        }else{
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        // The log type is switched to the crash type for this one entry and set back to
        // TYPE_ANDROID afterwards, so later logs are not filed as crashes.
        CollegeLogClient.setType(CollegeLogClient.TYPE_WB_CRASH);
        CollegeLogClient.useTag("CollegeWebView").e(errorCode + description).reset();
        CollegeLogClient.setType(CollegeLogClient.TYPE_ANDROID);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(hasConfig()){
            return ConfigCache.getInstance().getConfig().shouldOverrideUrlLoading(view, url);
        }else{
            if (url.startsWith("college://")) {
                webView.handlerReturnData(url);
                return true;
            } else {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Passes the request-based error callback into the older signature so both share the
        // config routing and the logging.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

}
