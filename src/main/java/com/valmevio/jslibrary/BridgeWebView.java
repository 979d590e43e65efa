/*
 * An abstract WebView that configures its settings for hosted pages, injects the bridge script and
 * calls into the page's JavaScript. Calls from Java go through callJSFunction or callJSCallback,
 * which escape their arguments into single-quoted string literals. Calls from the page arrive as
 * URLs that the client passes to the subclass's handlerReturnData. Subclasses supply
 * handlerReturnData and recycle, and recycle runs from destroy after mContext is cleared.
 * setMyWebViewClient installs the bridge client.
 */
package com.valmevio.jslibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.MainThread;

import com.google.gson.Gson;

import java.util.HashMap;

public abstract class BridgeWebView extends WebView {



    /**
     * Holds the context as passed in. It differs from getContext(), which on API 21–22 is the
     * fresh configuration context.
     */
    protected Context mContext;    
    protected CallBackFunction mCallback;
    private Gson gson ;

    /**
     * Captured at construction; it decides between loadUrl and evaluateJavascript.
     */
    final int version = Build.VERSION.SDK_INT;



    public BridgeWebView(Context context) {
        super(getFixedContext(context));
        this.mContext = context;
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
        this.mContext = context;
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * 5.x 系统上返回新配置的 Context
     * @param context
     * @return
     */
    public static Context getFixedContext(Context context) {
        // On API 21 and 22 the WebView is built on a new configuration context rather than the
        // caller's; other versions use the context as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }



    private void init() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        // Removes any JavaScript interfaces registered under these names before a page loads.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        // This checks getContext(), which on API 21–22 is the configuration context rather than
        // the caller's context.
        if (getContext() instanceof Activity)
            setDownloadListener(new MyDownLoadListener((Activity) getContext()));

        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);

        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(false);
        // The cache mode is chosen once here, from the network state at construction.
        setCacheMode(webSetting);
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSetting.setTextZoom(100);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setSupportMultipleWindows(false);
        // 禁止访问文件
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        // 允许JavaScript打开窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setNeedInitialFocus(true);
        webSetting.setDefaultTextEncodingName("utf-8"); // 设置默认编码
        webSetting.setGeolocationEnabled(true); // 可以定位地理位置

        // A single private app directory backs the geolocation, database and app cache storage.
        String dir = this.getContext().getDir("database", Context.MODE_PRIVATE).getPath(); // 设置定位的数据库路径
        webSetting.setGeolocationDatabasePath(dir);
        webSetting.setDatabasePath(dir);
        // 开启 Application Caches 功能
        webSetting.setAppCachePath(dir);
        // On API 21 and above this later call replaces the ALWAYS_ALLOW set earlier, so mixed
        // content is blocked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents follows the app's debuggable flag.
            boolean isDebug = (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            WebView.setWebContentsDebuggingEnabled(isDebug);
        }

    }

    protected void setCacheMode(WebSettings webSettings){
        //根据cache-control获取数据。
        if (BridgeUtil.checkNetwork(this.getContext())) {
            // With a network the cache follows the HTTP cache headers. Offline, a cached copy is
            // used even when stale before the network is tried.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }
    public void setMyWebViewClient(){
            setWebViewClient(generateBridgeWebViewClient());
    }

    /**
     * 可以重写 用自己的WebViewClient
     * @return
     */
    protected BridgeWebViewClient generateBridgeWebViewClient() {
        return new BridgeWebViewClient(this);

    }
    
    
    
    public abstract void handlerReturnData(String url);

    /**
     * 注入交互代码
     */
    public void injectJsCode(){
        BridgeUtil.webViewLoadLocalJs(this, toLoadJs);
    }

    /**
     * 设置回调
     */
    public void setCallback(CallBackFunction callback) {
        this.mCallback = callback;
    }


    /**
     * 调用hybrid层的回调方法
     */
    @MainThread
    public void callJSCallback(String identifier,String resultStatus,String resultData) {
        // Each argument is escaped and wrapped in single quotes, so the identifier a'b becomes
        // 'a\'b'. A null argument is formatted as the text null inside the quotes.
        evaluateJavascript("javascript:" + String.format("window.JSBridge.Callback('%s','%s','%s')", replaceEscapeCharacter(identifier),replaceEscapeCharacter(resultStatus),replaceEscapeCharacter(resultData)), new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    private String replaceEscapeCharacter(String resultData){
               if (resultData == null) {
                   return null;
               }
               // The backslash is escaped first so the backslashes added by the later replacements
               // are not doubled. For example, a line break in "a\nb" becomes the two characters
               // \n. Quotes, the other control characters and U+2028/U+2029 are escaped because
               // they would end or break a JS string literal.
               return resultData.replace("\\","\\\\")
                .replace("'","\\'")
                .replace("\"","\\\"")
                .replace("\n","\\n")
                .replace("\r","\\r")
                .replace("\f","\\f")
                .replace("\u2028","\\u2028")
                .replace("\u2029","\\u2029");

    }

    /**
     * 调用JS方法 - 有参数及回调
     * @param functionName 方法名
     * @param data 参数
     * @param callBack 回调
     */
    @SuppressLint("NewApi")
    public void callJSFunction(String functionName, HashMap data, JSCallBack callBack) {
        if (TextUtils.isEmpty(functionName))
            return;
        String resultJson = "";
        // Null or empty data sends an empty string argument, as in fn('').
        if (data != null && data.size() > 0) {
            if (gson == null) {
                gson = new Gson();
            }
            resultJson = replaceEscapeCharacter(gson.toJson(data));
        }

        // Below JELLY_BEAN_MR2 the call goes through loadUrl, and callBack is never invoked.
        if (version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.loadUrl("javascript:" + functionName +"('"+resultJson+"')");
        } else {
            evaluateJavascript("javascript:" + functionName +"('"+resultJson+"')", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    // callBack receives the script's return value as JSON text.
                    if(callBack != null){
                        callBack.jsCallback(value);
                    }
                }
            });
        }
    }

    /**
     * 调用JS方法 - 无参
     * @param functionName 函数名
     * @param callBack 回调
     */
    @SuppressLint("NewApi")
    public void callJSFunction(String functionName, JSCallBack callBack) {
        if (TextUtils.isEmpty(functionName))
            return;

        if (version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.loadUrl("javascript:" + functionName +"()");
        } else {
            evaluateJavascript("javascript:" + functionName +"()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    if(callBack != null){
                        callBack.jsCallback(value);
                    }
                }
            });
        }
    }


    /**
     * Asset name of the bridge script. BridgeWebViewClient matches requests containing MSJSBridge
     * and serves this asset for them.
     */
    public static final String toLoadJs = "MSJSBridge.js";

    public abstract void recycle();

    @Override
    public void destroy() {
        // mContext is cleared before recycle, so recycle implementations must not rely on it.
        mContext = null;
        recycle();
        super.destroy();
    }
}
