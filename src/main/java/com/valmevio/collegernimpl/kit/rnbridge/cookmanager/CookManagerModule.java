package com.valmevio.collegernimpl.kit.rnbridge.cookmanager;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;

/**
 * The WebView cookies for JS (the same store the web pages use): read the cookies of a URL, set a
 * cookie from a Set-Cookie value, clear all and flush to disk.
 */
public class CookManagerModule extends WubaReactContextBaseJavaModule {

    public CookManagerModule(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    /**
     * Resolves with {name: value} of the cookies sent to the URL.
     */
    @ReactMethod
    public void get(String url, Promise promise) {
        WritableMap cookies = Arguments.createMap();
        String cookieHeader = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookieHeader)) {
            for (String pair : cookieHeader.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2) {
                    cookies.putString(nameValue[0], nameValue[1]);
                }
            }
        }
        promise.resolve(cookies);
    }

    /**
     * Sets a cookie of the URL from a Set-Cookie header value; resolves with true.
     */
    @ReactMethod
    public void setFromResponse(String url, String cookie, final Promise promise) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(cookie)) {
            promise.reject("EINVAL", "url and cookie are required");
            return;
        }
        CookieManager.getInstance().setCookie(url, cookie, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                promise.resolve(value);
            }
        });
    }

    /**
     * Removes every cookie; resolves with whether any was removed.
     */
    @ReactMethod
    public void clearAll(final Promise promise) {
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                promise.resolve(value);
            }
        });
    }

    @ReactMethod
    public void flush(Promise promise) {
        CookieManager.getInstance().flush();
        promise.resolve(null);
    }
}
