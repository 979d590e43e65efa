/*
 * Route handler that stores a cookie for a url. It parses the request params into a CookieBean
 * with Gson and hands the bean and its url to ICookieSet. It answers with code 0 when the store
 * reports success and fails with code -1 otherwise.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.utilimpl.lib.model.CookieBean;
import com.valmevio.utilimpl.lib.responsityimp.CookieSetImpl;
import com.valmevio.utilimpl.lib.services.ICookieSet;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/setCookie")
public class SetCookieProvider extends AbsServiceProvider {

    /**
     * Built on the first call and reused by later calls on this provider instance.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        }
        CookieBean cookieBean = gson.fromJson(requestProviderBean.params, CookieBean.class);
        ICookieSet cookieSet = new CookieSetImpl();
        // Short-circuit: a null bean, e.g. from null params, skips the store call and counts as
        // failure. Unlike GetCookieProvider, this method does not check the url for emptiness, so
        // that case is left to CookieProcess.
        boolean isSuccess = cookieBean != null && cookieSet.setCookie(cookieBean.getUrl(), cookieBean);
        if (isSuccess) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("code", 0);
            result.put("message", "set cookie success");
            callbackSuccess(result);
        } else {
            callbackFail(-1, "set coolie failure");
        }
    }
}
