/*
 * Calls a routed service provider directly, without an Intent. The path is resolved through Router
 * to a delegate, the params are wrapped in a request bean marked with platform "native", and the
 * delegate's onCreate receives that bean under the key "requestBean". Success callbacks have no
 * effect, and failures are logged with their code and message.
 */
package com.wb.college.imimpl.kit.utils;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;

import java.util.HashMap;

public class RouterUtil {

    public static void navigate(Activity reference, String path, final JsonObject params) {
        // The path must resolve to a FakeActivityDelegate, because the navigation result is cast
        // to that type.
        FakeActivityDelegate activityDelegate = (FakeActivityDelegate) Router.build(path)
                .navigation(reference);

        Gson gson = new GsonBuilder().create();
        gson.toJson(params);

        RequestProviderBean request = new RequestProviderBean();
        request.platform = "native";
        JsonParser jsonParser = new JsonParser();
        // The caller's JsonObject goes into the bean unchanged.
        request.params = params;

        HashMap<Object, Object> hashMap = new HashMap<>();
        hashMap.put("requestBean", request);
        activityDelegate.onCreate(reference, hashMap, new IRequestCallBack() {
            @Override
            public void onSuccess(String callbackMethodName, Object param, HashMap callbackinfo) {
                if (callbackinfo != null) {
                    callbackinfo.toString();
                }
            }

            @Override
            public void onFail(String callbackMethodName, String code, String msg, HashMap callbackinfo) {
                // For code "-1" and msg "x" the log reads "error code is-1, errorMsg is x".
                String errorMessage = "error code is" + code + ", errorMsg is " + msg;
                Log.e("RouterUtil", errorMessage);
            }

            @Override
            public void onProgress(String callbackmethod, Object param, HashMap callbackinfo) {

            }
        }, null);
    }

}
