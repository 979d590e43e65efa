/*
 * Handles the setUserID route in onCreate. It decodes the request params with a lazily built Gson
 * and rejects a missing bean or an empty user ID. Otherwise it binds the user through
 * PushInfoRegister, choosing the overload by whether a source is present. Success is reported as a
 * map with code 0 and a message.
 */
package com.valmevio.pushimpl.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.pushimpl.lib.model.PushInfoBean;
import com.valmevio.pushimpl.lib.responsityimpl.PushInfoRegister;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Route handler that binds a user ID, with an optional source, from the request params.
 */
@Route(path = "college://push/setUserID")
public class PushBindUserProvider extends AbsServiceProvider {

    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> extras, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        // Must run before requestProviderBean.params is read.
        super.onCreate(activity, extras, requestCallBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
        }
        // Gson returns null for null or empty params, and the check below catches that.
        PushInfoBean pushRegisterBean = gson.fromJson(requestProviderBean.params, PushInfoBean.class);
        PushInfoRegister pushRegister = new PushInfoRegister();
        // Fails with -1 and returns early, so nothing is bound for a missing or empty ID.
        if (pushRegisterBean == null || TextUtils.isEmpty(pushRegisterBean.getUserID())) {
            callbackFail(-1, "set user id failure");
            return;
        }
        // Example: user ID "42" with an empty source calls bindUser("42"), and with source "web"
        // it calls bindUser("42", "web"). A null source counts as empty.
        if (TextUtils.isEmpty(pushRegisterBean.getSource())) {
            pushRegister.bindUser(pushRegisterBean.getUserID());
        } else {
            pushRegister.bindUser(pushRegisterBean.getUserID(), pushRegisterBean.getSource());
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("message", "set user success");
        callbackSuccess(result);
    }
}
