/*
 * Route handler that clears cookies through the ICookieClear interface. It maps the boolean
 * outcome to a success reply with code 0 or to a failure with code -1.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.utilimpl.lib.responsityimp.CookieClearImpl;
import com.valmevio.utilimpl.lib.services.ICookieClear;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/clearCookie")
public class ClearCookieProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // CookieClearImpl has no fields, so a new instance per call costs nothing; the clearing
        // itself is done by the CookieProcess singleton behind it.
        ICookieClear cookieClear = new CookieClearImpl();
        boolean isClear = cookieClear.clearCookie();
        if (isClear) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("code", 0);
            result.put("message", "clear cookie success");
            callbackSuccess(result);
        } else {
            // The failure carries only -1 and a fixed text, with no detail about why clearing did
            // not succeed.
            callbackFail(-1, "clear coolie failure");
        }
    }
}
