/*
 * Opens the passport's web pages in a web view and links them to this activity through
 * IWebPageAction for the page title and loading state. start packs url, title, jump type, callback
 * key and an optional request into the intent. onCreate builds the url of a "get_real_url" page
 * from its params when none was given, and onDestroy answers that page's callback key through
 * TokenProvider when the page finishes.
 */
package com.dortefen.loginsdk.activity.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortefen.loginsdk.activity.IWebPageAction;
import com.dortefen.loginsdk.common.CommonWebActivity;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.internal.TokenProvider;
import com.dortefen.loginsdk.network.LoginUrls;

import java.io.Serializable;
import java.util.Map;

/**
 * The passport's own web pages (cancel account, guide, page jumps, real-url pages). Their
 * passport:// calls go to the LoginWebBridge; a "get_real_url" page hands its result to the token's
 * callback.
 */
public class UserCommonWebActivity extends CommonWebActivity implements IWebPageAction {
    public static final String EXTRA_TITLE = "com.dortefen:loginsdk:web_title";
    public static final String EXTRA_TYPE = "com.dortefen:loginsdk:web_jump_type";
    public static final String EXTRA_TOKEN = "com.dortefen:loginsdk:web_jump_business_token";
    public static final String EXTRA_PARAMS = "com.dortefen:loginsdk:web_jump_get_real_url_params";
    public static final String EXTRA_PAGE_FLAG = "com.dortefen:loginsdk:web_page_flag";

    public static void start(Context context, String title, String url, String type, String callbackKey) {
        start(context, title, url, type, callbackKey, null);
    }

    public static void start(Context context, String title, String url, String type, String callbackKey, Request request) {
        // A null context starts nothing and reports nothing back to the caller.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, UserCommonWebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TOKEN, callbackKey);
        if (request != null) {
            intent.putExtra(LoginReporter.EXTRA_REQUEST, request);
        }
        // NEW_TASK lets callers start the page from an application context, not only from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A real-url page opened by launchH5 carries its params instead of a url.
        if (TextUtils.isEmpty(intent.getStringExtra(EXTRA_URL)) && "get_real_url".equals(intent.getStringExtra(EXTRA_TYPE))) {
            // Example: params {a=1, b=x} give realUrl()?a=1&b=x, in the map's iteration order;
            // params that are not a Map give the bare realUrl().
            Uri.Builder builder = Uri.parse(LoginUrls.realUrl()).buildUpon();
            Serializable params = intent.getSerializableExtra(EXTRA_PARAMS);
            if (params instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                    // String.valueOf turns a null key or value into the text "null".
                    builder.appendQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            // Since this runs before super.onCreate, the built url is already in the intent that
            // getIntent() returns when the base class's onCreate runs.
            intent.putExtra(EXTRA_URL, builder.build().toString());
        }
        super.onCreate(savedInstanceState);
        if (webView != null) {
            // Title and loading changes from the page reach this activity only once it is set as
            // the page action.
            webView.setWebPageAction(this);
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // An empty or missing title extra leaves the title view as it is; setActivityTitle may
        // change it later from the page.
        if (!TextUtils.isEmpty(title) && titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The key under which TokenProvider.notifyResult answers the caller; null when start was given
     * none.
     */
    public String getCallbackKey() {
        return getIntent().getStringExtra(EXTRA_TOKEN);
    }

    public String getPageFlag() {
        return getIntent().getStringExtra(EXTRA_PAGE_FLAG);
    }

    @Override
    public void setActivityTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onLoadFinished() {
        if (loadingView != null) {
            loadingView.stateToNormal();
        }
    }

    @Override
    public void onLoading() {
        if (loadingView != null) {
            loadingView.stateToLoading();
        }
    }

    @Override
    protected void onDestroy() {
        // A real-url page closed without a result answers its caller with an empty result.
        if (isFinishing() && "get_real_url".equals(getIntent().getStringExtra(EXTRA_TYPE))) {
            TokenProvider.notifyResult(getCallbackKey(), "{\"code\":-1,\"msg\":\"页面关闭\"}");
        }
        super.onDestroy();
    }
}
