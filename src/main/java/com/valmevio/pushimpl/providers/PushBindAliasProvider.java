/*
 * Runs once per route call inside onCreate. After the base setup it decodes the params with a
 * lazily built Gson, then either fails with -1 or binds the alias and returns a map with code 0.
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
 * Route handler that parses the request params into PushInfoBean, binds its alias and reports the result
 * through the provider callbacks.
 */
@Route(path = "college://push/setAlias")
public class PushBindAliasProvider extends AbsServiceProvider {

    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> extras, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        // The base onCreate runs before requestProviderBean.params is read below.
        super.onCreate(activity, extras, requestCallBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
        }
        // Malformed JSON makes fromJson throw a JsonSyntaxException, which is not caught here;
        // null or empty params yield null.
        PushInfoBean pushRegisterBean = gson.fromJson(requestProviderBean.params, PushInfoBean.class);
        PushInfoRegister pushRegister = new PushInfoRegister();
        // A missing bean and an empty alias both fail with -1, and nothing is bound.
        if (pushRegisterBean == null || TextUtils.isEmpty(pushRegisterBean.getAlias())) {
            callbackFail(-1, "info is empty");
        } else {
            pushRegister.bindAlias(pushRegisterBean.getAlias());
            HashMap<String, Object> result = new HashMap<>();
            // Success carries code 0 in the map, in contrast to the -1 passed on failure.
            result.put("code", 0);
            result.put("message", "set alias success");
            callbackSuccess(result);
        }
    }
}
