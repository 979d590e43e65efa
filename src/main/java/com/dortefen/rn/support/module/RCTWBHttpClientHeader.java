/*
 * Gives JavaScript the app's common HTTP request headers as a JSON string. It asks WubaRNManager
 * for the headers for a fixed portal URL, drops Accept-Encoding, serializes the map with Gson and
 * passes the text to the callback.
 */
package com.dortefen.rn.support.module;

import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.log.WubaRNLogger;

import java.util.Map;

public class RCTWBHttpClientHeader extends WubaReactContextBaseJavaModule {
    private Context mContext;

    public RCTWBHttpClientHeader(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @ReactMethod
    public void commonHeader(final Callback callback) {
        try {
            Map<String, String> headers = WubaRNManager.getInstance().getCommonHeaders("http://m.portal.example");
            // Removing the key changes the returned map itself. If that map is unmodifiable, the
            // exception lands in the catch below.
            headers.remove("Accept-Encoding");

            Gson gson = new Gson();
            String commonRequestHeaders = gson.toJson(headers);
            callback.invoke(commonRequestHeaders);
        } catch (Exception e) {
            WubaRNLogger.e(e);
            // Failures still invoke the callback once, with a string starting with "error:"
            // instead of JSON, so the JS side sees a plain message rather than an object.
            callback.invoke("error:" + e.getMessage());
        }
    }
}
