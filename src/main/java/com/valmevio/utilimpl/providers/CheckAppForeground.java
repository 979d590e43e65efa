/*
 * Route handler that answers whether the app is in the foreground. It reads a static flag from
 * CollegeActivityLifecycleCallbacks and returns it inside a success map.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.utilimpl.appstatus.CollegeActivityLifecycleCallbacks;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/isForeground")
public class CheckAppForeground extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        // Runs before the result is built, matching the order used by the other providers in this
        // package.
        super.onCreate(context, data, callBack, delegateCallBack);
        boolean isForeground = CollegeActivityLifecycleCallbacks.isOnForeground();
        // The reply always has code 0 and a fixed message, and isForeground is its only varying
        // field, so this route never reports failure.
        HashMap<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("message", "call success");
        result.put("isForeground", isForeground);
        callbackSuccess(result);
    }
}
