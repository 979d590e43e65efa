/*
 * An abstract WebView with JavaScript enabled that routes H5 bridge traffic to a
 * LoginH5ProtocolHandler through two clients. The three-argument constructor, which the others
 * chain to, turns on JavaScript and installs clients from createChromeClient and createViewClient.
 * The view client comes only from a subclass, since the default factory returns null. prompt()
 * messages from the page go to the chrome client. URL navigations and resource requests go to the
 * view client's handleProtocolUrl. The chrome client also launches a system picker for file
 * inputs; the result reaches the page only through deliverFileChooserResult. destroy() marks the
 * view and drops the clients' references.
 */
package com.dortefen.loginsdk.webview.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.dortefen.loginsdk.external.LoginH5ProtocolHandler;
import com.dortefen.loginsdk.log.LOGGER;

public abstract class WNBridgeWebView extends WebView {
    public static final String TAG = "BridgeWebView";

    /**
     * Request code for the picker launched by openFileChooser; the host activity sees it in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 10010;

    protected BridgeWebViewClient viewClient;

    protected WNBridgeWebChromeClient chromeClient;

    /**
     * volatile so the flag written in destroy() is visible to readers on other threads.
     */
    private volatile boolean destroyed;

    public WNBridgeWebView(Context context) {
        this(context, null);
    }

    public WNBridgeWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WNBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Settings are applied before the clients are created and attached.
        initSettings();

        initClients();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings webSettings = getSettings();
        // 起用支持javascript
        webSettings.setJavaScriptEnabled(true);
    }

    private void initClients() {
        chromeClient = createChromeClient();
        viewClient = createViewClient();

        if (null != chromeClient) {
            setWebChromeClient(chromeClient);
        }

        if (null != viewClient) {
            setWebViewClient(viewClient);
        }
    }

    public WNBridgeWebChromeClient createChromeClient(){
        return new WNBridgeWebChromeClient(getContext());
    }

    /**
     * Null by default, so no WebViewClient is installed unless a subclass overrides this.
     */
    public BridgeWebViewClient createViewClient(){
        return null;
    }

    @Override
    public void destroy() {
        // super.destroy() runs before the flag is set and references are cleared.
        super.destroy();
        destroyed = true;

        if (null != chromeClient) {
            chromeClient.clearReferences();
        }

        if (null != viewClient) {
            viewClient.clearProtocolHandler();
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The same handler goes to both clients; either client may be absent.
     */
    public void setH5ProtocolHandler(LoginH5ProtocolHandler protocolHandler) {
        if (null != chromeClient) {
            chromeClient.setProtocolHandler(protocolHandler);
        }

        if (null != viewClient) {
            viewClient.setProtocolHandler(protocolHandler);
        }
    }

    public void deliverFileChooserResult(Uri result) {
        if (null != chromeClient) {
            chromeClient.deliverFileChooserResult(result);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Any Throwable from the platform call is logged and swallowed, so the mode may silently
        // stay unchanged.
        try {
            super.setOverScrollMode(mode);
        } catch (Throwable e) {
            LOGGER.d(TAG, "WebView setOverScrollMode Exception", e);
        }
    }

    public static class WNBridgeWebChromeClient extends WebChromeClient {

        protected LoginH5ProtocolHandler protocolHandler;

        protected Context context;

        protected ValueCallback<Uri> fileCallback;

        public WNBridgeWebChromeClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {

            // The prompt text is treated as a bridge message. Cancelling the result shows no
            // dialog, and returning true tells the WebView the prompt was handled.
            if (null != protocolHandler) {
                protocolHandler.handleJsPromptHybridRequest(message);
            }

            result.cancel();

            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Adapts the single-Uri picker flow to this Uri[] callback; a null Uri is passed on as
            // null, which WebView treats as no file chosen.
            ValueCallback<Uri> uploadMessage = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri uri) {
                    if (null != filePathCallback) {
                        filePathCallback.onReceiveValue(null != uri ? new Uri[] {uri} : null);
                    }
                }
            };
            openFileChooser(uploadMessage);
            return true;
        }

        @Keep
        public void openFileChooser(ValueCallback<Uri> filePathCallback) {
            try {
                // Stored so deliverFileChooserResult can complete the page's request once the
                // picker returns.
                fileCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});

                if (context instanceof Activity) {
                    ((Activity)context).startActivityForResult(
                            Intent.createChooser(i, "Image Chooser"),
                            REQUEST_CODE_FILE_CHOOSER);
                } else {
                    // A non-Activity context cannot start for a result, so the callback is
                    // completed with null straight away.
                    LOGGER.d(TAG, "mContext is not  Activity");
                    fileCallback = null;
                    filePathCallback.onReceiveValue(null);
                }

            } catch (Exception e) {
                LOGGER.d(TAG, "openFileChooser Exception", e);
                fileCallback = null;
                // On failure the callback is still completed with null.
                filePathCallback.onReceiveValue(null);
            }
        }

        @Keep
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
            openFileChooser(filePathCallback);
        }

        @Keep
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            openFileChooser(filePathCallback);
        }

        public void setProtocolHandler(LoginH5ProtocolHandler protocolHandler) {
            this.protocolHandler = protocolHandler;
        }

        /**
         * Called from destroy() so the client no longer holds the context, handler or pending
         * callback.
         */
        private void clearReferences() {
            protocolHandler = null;
            context = null;
            fileCallback = null;
        }

        public void deliverFileChooserResult(Uri uri) {
            // Does nothing if no picker is pending or the references were cleared.
            if (null != fileCallback) {
                fileCallback.onReceiveValue(uri);
            }
        }
    }

    public static abstract class BridgeWebViewClient extends WebViewClient {
        protected LoginH5ProtocolHandler protocolHandler;

        @SuppressLint("NewApi")
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Below Lollipop this overload skips the check. A handled protocol URL returns null,
            // which lets the WebView load the request normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (handleProtocolUrl(request.getUrl().toString())) {
                    return null;
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Returning true cancels the navigation once the protocol URL has been handled.
                if (handleProtocolUrl(request.getUrl().toString())) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Implemented by subclasses; returns true when the URL was consumed as a bridge call.
         */
        public abstract boolean handleProtocolUrl(String protocolUrl);

        public void setProtocolHandler(LoginH5ProtocolHandler protocolHandler) {
            this.protocolHandler = protocolHandler;
        }

        private void clearProtocolHandler() {
            if (null != protocolHandler) {
                protocolHandler = null;
            }
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The legacy string variant checks every URL without a version test.
            if (handleProtocolUrl(url)) {
                return null;
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (handleProtocolUrl(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
