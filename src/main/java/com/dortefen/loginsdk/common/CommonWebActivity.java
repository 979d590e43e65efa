/*
 * Hosts one web page inside a LoginWebView, opened through start with a URL extra, and switches
 * between the page and an error panel depending on network state and load outcome. onCreate
 * inflates the layout, wires the views in initViews and only then reads the URL in initData, so
 * the views exist before the first load is posted. Loads are posted to the main thread and skipped
 * once the activity is finishing. The web view reports back through dispatchFinish and
 * dispatchError, which toggle the error layout and copy the page title into the header. Back
 * navigation walks the web view's history before closing the activity, and onDestroy detaches and
 * destroys the web view.
 */
package com.dortefen.loginsdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.views.base.RequestLoadingView;
import com.dortefen.loginsdk.webview.LoginWebView;
import com.dortefen.loginsdk.webview.LoginWebViewClient;
import com.dortefen.loginsdk.webview.bridge.WNBridgeWebView;

/**
 * 通用Web页面
 */
public class CommonWebActivity extends Activity implements LoginWebViewClient.DispatchListener {

    private static final String TAG = "CommonWebActivity";
    protected ImageButton backButton;
    protected TextView titleView;

    protected LoginWebView webView;

    protected RequestLoadingView loadingView;

    /**
     * Intent extra key under which start passes the page URL and initData reads it back.
     */
    public static final String EXTRA_URL = "CommonWebActivity_URL";
    private RelativeLayout errorLayout;
    Button retryButton;
    /**
     * URL taken from the intent in initData; the retry button reloads this value.
     */
    private String url;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only results for the file chooser's request code go to the web view. A null intent, as
        // from a cancelled pick, is passed on as a null Uri.
        if (requestCode == WNBridgeWebView.REQUEST_CODE_FILE_CHOOSER && webView != null) {
            webView.deliverFileChooserResult(data == null ? null : data.getData());
        }
        // The superclass is still called for every request code, including the file chooser's.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when goBackOrFinish found no history and has already
        // called finish; when the web view stepped back, the event is consumed here.
        if (goBackOrFinish()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginsdk_activity_common_web);
        initViews();
        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is removed from its parent before destroy and the field is then nulled, so
        // later callbacks that check webView for null skip it.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.title_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBackOrFinish();
            }
        });

        loadingView = findViewById(R.id.loginsdk_request_loading);
        loadingView.setOnButClickListener(null);
        webView = findViewById(R.id.loginsdk_webview);
        webView.setRequestLoadingView(loadingView);
        titleView = findViewById(R.id.title);
        errorLayout = findViewById(R.id.loginsdk_weberror);
        retryButton = findViewById(R.id.loginsdk_wb_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes through the same network check as the first load, so with no network
                // the error layout simply stays visible.
                loadUrl(url);

            }
        });
        webView.requestFocus();
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        // Registers this activity as the DispatchListener, so load outcomes arrive in
        // dispatchFinish and dispatchError.
        webView.setWebCallback(this);
    }

    /**
     * 如果webview能goback：：goback ，else ：finish
     */
    private boolean goBackOrFinish() {
        // Returns true only when it called finish, which tells onBackPressed to run the default
        // handling; the title bar button ignores the result.
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        } else {
            finish();
            return true;
        }
    }

    /**
     * Does nothing when context is null or url is empty. FLAG_ACTIVITY_NEW_TASK allows starting
     * from a non-Activity context such as the application context, and a failure to start is
     * logged and swallowed.
     */
    public static void start(Context context, String url) {
        LOGGER.d(TAG, "startActivity: url" + url);
        if (context != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, CommonWebActivity.class);
            intent.putExtra(EXTRA_URL, url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception exception) {
                LOGGER.d(TAG, "startActivity:", exception);
            }
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            if (!TextUtils.isEmpty(url)) {
                this.url =url;
                loadUrl(url);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void loadUrl(final String url) {
        // Posting lets callers use loadUrl from any thread, and the finishing check at run time
        // keeps it from touching views of a closing activity. Without network the page is not
        // requested and only the error layout is shown.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (NetworkUtil.isNetworkAvailable()) {
                    webView.loadUrl(url);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void dispatchFinish(boolean pageLoadError) {
        // A page counts as shown only when it loaded without error and the network is up at that
        // moment; otherwise the web view is hidden behind the error layout, even if the load
        // itself succeeded.
        if (isFinishing()) {
            return;
        }

        // 页面加载成功后,1、如果是页面加载失败暂时隐藏;2、webview显示
        if (!pageLoadError && NetworkUtil.isNetworkAvailable()) {
            if (errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
            }
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
        } else {
            if (errorLayout != null) {
                errorLayout.setVisibility(View.VISIBLE);
            }
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
        }

        // 设置对应的标题
        String title = null;
        // The header changes only when the web view reports a non-empty title, so an untitled page
        // keeps the previous header text.
        if (webView != null) {
            title = webView.getTitle();
        }
        if (!TextUtils.isEmpty(title)) {
            showTitle(title);
        }
    }

    @Override
    public void dispatchError() {
        // 页面加载出错且无网络时, 显示页面出错
        if (isFinishing()) {
            return;
        }
        // Unlike dispatchFinish, this only shows the error layout and leaves the web view visible;
        // with network available the error is not shown here at all.
        if (!NetworkUtil.isNetworkAvailable()) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showTitle(String title) {
        titleView.setText(title);
    }


}
