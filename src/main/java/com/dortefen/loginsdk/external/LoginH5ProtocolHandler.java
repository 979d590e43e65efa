/*
 * Turns requests from a WebView page into calls on a native bridge object. A passport URL is
 * converted by handleHybridRequest into a JSON prompt string carrying reqFunction, jsCallback,
 * tranParams and reqParams, while handleJsPromptHybridRequest takes such a string as is. Both feed
 * handleJsBridge, which parses the string into a WNBridgeRequest. On the main thread it then uses
 * reflection to call the bridge method named by reqFunction. destroy releases the bridge, after
 * which requests are dropped.
 */
package com.dortefen.loginsdk.external;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.dortefen.loginsdk.activity.IWebPageAction;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.webview.LoginWebBridge;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;
import com.dortefen.loginsdk.webview.bridge.BaseBridgeHandler;

import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class LoginH5ProtocolHandler {

    public static final String TAG = "LoginH5ProtocolHandler";

    private WebView mWebView;

    /**
     * Its public methods are the targets of every request. It is null after destroy, which makes
     * handleJsBridge ignore later requests.
     */
    private BaseBridgeHandler mWNJsInterface;

    /**
     * The Activity argument is ignored; only the WebView is used.
     */
    @Deprecated
    public LoginH5ProtocolHandler(Activity context, WebView mWebView) {
        this(mWebView);
    }

    public LoginH5ProtocolHandler(final WebView mWebView) {
        this.mWebView = mWebView;

        mWNJsInterface = new LoginWebBridge(mWebView);
    }

    /**
     * Builds the prompt string from the method name and the optional params JSON. For example,
     * method login with {"jscallback":"cb","a":1} gives
     * {"reqFunction":"login","jsCallback":"cb","reqParams":{"jscallback":"cb","a":1}}. Empty
     * params give only reqFunction, and params that are not a JSON object make it return null.
     */
    private String generatePromptParams(String method, String params) {
        try {
            JSONObject promptParams = new JSONObject();
            promptParams.put("reqFunction", method);

            if (!TextUtils.isEmpty(params)) {
                JSONObject queryJsonObj = new JSONObject(params);
                if (queryJsonObj.has("jscallback")) {
                    promptParams.put("jsCallback",
                            queryJsonObj.optString("jscallback"));
                }
                if (queryJsonObj.has("tranParams")) {
                    promptParams.put("tranParams",
                            queryJsonObj.optString("tranParams"));
                }
                promptParams.put("reqParams", queryJsonObj);
            }

            return promptParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the URL-decoded text after the first "params=", or null when the URL has none or
     * decoding fails.
     */
    private String getJsonParamsByUrl(String urlPath) {
        try {
            int jsonPosition = urlPath.indexOf("params=");
            if (jsonPosition != -1) {
                // The offset 7 is the length of "params=". Everything after that marker, any later
                // query parameters included, is treated as the JSON, so params must come last in
                // the URL.
                String jsonData = urlPath.substring(jsonPosition + 7);

                return URLDecoder.decode(jsonData, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Quietly drops empty input, a released or missing handler, and JSON that WNBridgeRequest
     * cannot parse.
     */
    private void handleJsBridge(BaseBridgeHandler handler, String json) {
        if (TextUtils.isEmpty(json) || handler == null || handler.isUnavailable()) {
            return;
        }

        final WNBridgeRequest request = WNBridgeRequest.json2JsRequest(json);
        if (request == null) {
            return;
        }

        // The call is posted rather than run inline, so the caller returns before the native
        // method runs.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.d(TAG, "invoke native method :" + request.toString());

                    Class<?> handlerClass = handler.getClass();
                    // Resolves only a public method, declared or inherited, that takes exactly one
                    // WNBridgeRequest. Any other signature ends in the catch below.
                    Method method = handlerClass.getMethod(request.getRequestFunction(), WNBridgeRequest.class);
                    method.invoke(handler, request);

                    //此功能不用记录日志
                    if (!"isSupportJsHybrid".equals(request.getRequestFunction())) {
                        //js bridge调用记录埋点
                        ActionLogBuilder.create(10209L).
                                put("nativeFun", request.getRequestFunction()).send();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.d(TAG, "invoke native method exception",e);

                    // A missing method or an exception thrown inside the invoked method is
                    // reported back to the page with code -1 through the same request.
                    handler.sendResult(request, -1,
                            "request error：" + request.getRequestFunction() + " 方法未找到");
                }
            }
        });
    }

    /**
     * A case-sensitive prefix check for the two passport schemes, also used as a static test by
     * other callers.
     */
    public static boolean isPassportProtocol(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("passportnative://") || url.startsWith("passport://"));
    }

    protected String convertUrl2PromptParams(String url) {
        try {
            if (isPassportProtocol(url)) {
                String urlPath = Uri.parse(url).getAuthority();
                String param = getJsonParamsByUrl(url);

                // A leading slash is stripped so that the name can match a Java method.
                if (urlPath != null && urlPath.startsWith("/")) {
                    urlPath = urlPath.substring(1);
                }

                if (TextUtils.isEmpty(urlPath)) {
                    LOGGER.d(TAG, "interceptUrl - method is null , " + url);

                    return null;
                }

                String promptParams = generatePromptParams(urlPath, param);
                LOGGER.d(TAG, "interceptUrl-true , promptParams = " + promptParams);

                return promptParams;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.d(TAG, "interceptUrl-Exception");
        }

        LOGGER.d(TAG, "interceptUrl-false");

        return null;
    }

    /**
     * Repeat calls are no-ops, because both references are cleared after the first call.
     */
    public void destroy() {
        if (mWNJsInterface != null) {
            mWNJsInterface.release();
            mWNJsInterface = null;
        }

        if (mWebView != null) {
            mWebView = null;
        }
    }

    /**
     * Returns true once the URL produces a prompt string, even if the bridge has been released and
     * the request is then dropped. It returns false for other URLs so the WebView can handle them
     * itself.
     */
    public boolean handleHybridRequest(String url) {
        LOGGER.d(TAG, "handleHybridRequest , url = " + url);

        //解析URL是否为H5请求协议，是则调用此方法
        if (isPassportProtocol(url)) {
            //解析参数为{"reqFunction":"XXX","jsCallback":"XXX","tranParams":"XXX","reqParams":{xxxx}}
            String promptParams = convertUrl2PromptParams(url);
            //解析成功就通过反射执行桥接对象的同名方法，执行的参数为promptParams
            if (!TextUtils.isEmpty(promptParams)) {
                handleJsBridge(mWNJsInterface, promptParams);

                return true;
            }
        }

        return false;
    }

    /**
     * The message is expected to already be prompt JSON. Any non-empty message returns true,
     * whether or not it parses.
     */
    public boolean handleJsPromptHybridRequest(String message) {
        LOGGER.d(TAG, "handleJsPromptHybridRequest , message = " + message);

        if (!TextUtils.isEmpty(message)) {
            handleJsBridge(mWNJsInterface, message);

            return true;
        }

        return false;
    }

    /**
     * Same as handleHybridRequest, but the result is discarded.
     */
    @Deprecated
    public void onHybridRequestReceived(String url) {
        handleHybridRequest(url);
    }

    /**
     * Has no effect after destroy, because the bridge has been cleared.
     */
    public void setWebPageAction(IWebPageAction action){
        if(null != mWNJsInterface){
            mWNJsInterface.setPageAction(action);
        }
    }
}
