/*
 * Route handler that returns the cookies stored for a url. It parses the request params into a
 * CookieBean with Gson and checks that the bean has a non-empty url. It then fetches cookies
 * through ICookieGet and replies with the nested cookie map, or fails with code -1.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.utilimpl.lib.model.CookieBean;
import com.valmevio.utilimpl.lib.responsityimp.CookieGetImpl;
import com.valmevio.utilimpl.lib.services.ICookieGet;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/getCookie")
public class GetCookieProvider extends AbsServiceProvider {

    /**
     * Built on the first call and reused by later calls on the same provider instance.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (gson == null) {
            // serializeNulls and disableHtmlEscaping only affect writing JSON, while this instance
            // is used here just to read params.
            gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        }
        // Gson returns null for null params, and the next check turns that into the empty-url
        // failure.
        CookieBean cookieBean = gson.fromJson(requestProviderBean.params, CookieBean.class);
        ICookieGet cookieGet = new CookieGetImpl();
        if (cookieBean != null && !TextUtils.isEmpty(cookieBean.getUrl())) {
            HashMap<String, Object> result = new HashMap<>();
            HashMap<String, HashMap<String, Object>> cookies = cookieGet.getCookie(cookieBean.getUrl());
            // code is the string "0" here, while the clear and set cookie providers send the
            // integer 0.
            result.put("code", "0");
            result.put("message", "get cookies exact");
            result.put("cookie", cookies);
            callbackSuccess(result);
        } else {
            callbackFail(-1, "the url is empty");
        }
    }
}
