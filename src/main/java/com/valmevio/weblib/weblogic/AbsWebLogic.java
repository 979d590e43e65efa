/*
 * Base class for the logic behind one web screen, holding the WebView, the chrome client and the
 * two host views that subclasses act on. The host calls bindView first; it pulls the WebView from
 * the main view and then passes its settings to setWebSettings, so subclasses can adjust them.
 * setWebViewClient and setWebChromeClient do nothing until bindView has run. Lifecycle,
 * permission, activity-result and page callbacks are empty hooks here, while loading, reloading,
 * going back and link interception are left abstract.
 */
package com.valmevio.weblib.weblogic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.valmevio.jslibrary.BridgeModel;
import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.weblib.ui.IMainView;
import com.valmevio.weblib.ui.INavigationView;
import com.valmevio.weblib.webview.core.CollegeWebChromeClient;
import com.valmevio.weblib.webview.core.CollegeWebViewClient;

/**
 * Webview功能抽象类,包含生命周期，webview的接口实现，webview顶层生命周期方法监听
 *
 */
public abstract class AbsWebLogic implements Parcelable {
    /**
     * Assigned only in bindView, from mainView.getWebView().
     */
    public BridgeWebView             webView;
    /**
     * Set only by setWebChromeClient; until then onActivityResult forwards nothing.
     */
    public CollegeWebChromeClient webChromeClient;
    public IMainView                 mainView;
    /**
     * May be null; subclasses check it before use.
     */
    public INavigationView navigationView;
    public AbsWebLogic() {

    }

    public void onCreate() {
    }

    public void onDestroy() {

    }

    /**
     * Results reach the chrome client only if setWebChromeClient was called before.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webChromeClient != null) {
            webChromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Returns false here; DefaultWebLogic passes the result to navigationView.supportGoBack when a
     * page finishes.
     */
    public boolean getGoBackAbility(String url) {
        return false;
    }

    public void handlerWebViewData(Context context, BridgeWebView view, BridgeModel model) {

    }

    ;


    /**
     * Must run before the client setters and before any subclass hook that touches webView,
     * because those read the field this sets.
     */
    public void bindView(@NonNull IMainView mainView, INavigationView navigationView) {
        this.mainView = mainView;
        this.navigationView=navigationView;
        this.webView = mainView.getWebView();
        // Subclasses see the settings here, once per bind, before any URL is loaded by this class.
        setWebSettings(webView.getSettings());
    }

    /**
     * onPageStarted 的具体实现
     *
     * @param view
     * @param url
     * @param favicon
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /**
     * onPageFinisted 的具体实现
     *
     * @param view
     * @param url
     */
    public void onPageFinished(WebView view, String url) {}

    /**
     * webview 初始化设置传入
     *
     * @param settings webview设置
     */
    public void setWebSettings(WebSettings settings) {

    }

    /**
     * 为WebView设置webviewClient，子类可重写来设置
     */
    public void setWebViewClient() {
        // Without a bound WebView no client is installed and the call is silently ignored.
        if (webView != null) {
            webView.setWebViewClient(new CollegeWebViewClient(webView));
        }
    }

    /**
     * 为WebView设置WebChromeClient，供子类调用
     */
    public void setWebChromeClient() {
        if (webView != null) {
            webChromeClient = new CollegeWebChromeClient(webView);
            // The same instance is kept in the field so onActivityResult can reach it later.
            webView.setWebChromeClient(webChromeClient);

        }
    }

    /**
     * 标题更改的具体实现
     *
     * @param view
     * @param title
     */
    public void onReceivedTitle(WebView view, String title) {}

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {};

    /**
     * 网页加载百分比的具体实现
     *
     * @param view
     * @param newProgress 加载的百分比0~100
     */
    public void onProgressChanged(WebView view, int newProgress) {}

    /**
     * Webview默认加载url
     *
     * @param url
     */
    public abstract void initUrl(String url);
    public abstract void loadUrl(String url);

    public abstract boolean shouldOverrideUrlLoading(WebView view, String url);

    public abstract void goBack();

    public abstract void reLoad();

    /**
     * pay服务回调
     * @param code
     */
    public void serviceCallBack(int code){
    }

    /**
     * Nothing is written to the parcel, so an instance rebuilt from it holds no views and must be
     * bound again.
     */
    @Override
    public int describeContents() { return 0; }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
