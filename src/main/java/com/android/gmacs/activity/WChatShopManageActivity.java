/*
 * Shows a web page in a WebView under the app's title bar. initData reads the URL, the title and a
 * show-title flag from the intent extras keyed by the constants below. It then turns the right
 * title text into a close button, binds the listeners and loads the page. The hardware back key
 * and the title-bar back view both step through the WebView history before leaving. Activity
 * results and permission results are passed straight to ShopManageWebChromeClient.
 */
package com.android.gmacs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.gmacs.R;
import com.android.gmacs.utils.ShopManageWebChromeClient;

/**
 * [商家管理]页面
 */
public class WChatShopManageActivity extends BaseActivity {

    /**
     * 页面传值key
     */
    public static final String URL_EXTRA = "shop_manage_url";
    /**
     * Intent extra key for the text shown in the title bar.
     */
    public static final String TITLE_EXTRA = "shop_manage_title";
    /**
     * Intent extra key for a boolean; when it is false or absent, the page is asked to hide its
     * own header.
     */
    public static final String SHOW_TITLE_EXTRA = "shop_manage_is_show_title";

    /**
     * 加载商家管理页面(WebView)
     */
    private WebView webView;

    private ShopManageWebChromeClient webChromeClient;

    @Override
    protected void initData() {
        String shopUrl = getIntent().getStringExtra(URL_EXTRA);
        String shopTitle = getIntent().getStringExtra(TITLE_EXTRA);
        // A missing extra counts as false, so the show_head parameter is added by default.
        boolean isShowTitle = getIntent().getBooleanExtra(SHOW_TITLE_EXTRA, false);
        setTitle(shopTitle);
        titleBar.rightTextView.setVisibility(View.VISIBLE);
        titleBar.rightTextView.setText(R.string.close);
        webChromeClient = new ShopManageWebChromeClient(this);
        bindClickListeners();
        if (!isShowTitle) {
            shopUrl = shopUrl + "&show_head=false";
        }
        loadShopUrl(shopUrl);
    }

    @Override
    protected void initView() {
        webView = (WebView) findViewById(R.id.wb_shop_manage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The activity handles no results itself. Every result goes to the chrome client.
        webChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wchat_activity_shop_manage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView so its resources are released with the activity.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous web page while there is history. Only then does the key reach
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        webChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /************
     * Private Method
     ***********/

    /**
     * 加载商家管理页面
     */
    private void loadShopUrl(String shopUrl) {
        WebSettings webSettings = webView.getSettings();

        // The page relies on JavaScript, file access and DOM storage, so all three are enabled
        // before loading.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        webView.loadUrl(shopUrl);
        webView.setWebChromeClient(webChromeClient);
    }

    private void bindClickListeners() {
        // Close leaves the page at once, without stepping back through the web history.
        titleBar.rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The back view follows the same rule as the hardware back key in onKeyDown.
        titleBar.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });
    }
}
