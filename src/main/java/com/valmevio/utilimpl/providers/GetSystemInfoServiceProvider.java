/*
 * Route handler that gathers app and device details from AppUtil and android.os.Build into one map
 * and returns it as a success reply.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.utilimpl.lib.utils.AppUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/getSystemInfo")
public class GetSystemInfoServiceProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        HashMap<String, Object> result = new HashMap<>();
        result.put("appVersion", AppUtil.getAppVersionName(context));
        result.put("appBuildVersion", AppUtil.getAppVersionCode(context));
        // userPhoneName is filled from the manufacturer field, not from any device name the user
        // has set.
        result.put("userPhoneName", Build.MANUFACTURER);
        result.put("platform","Android");
        // pixelRatio is always an empty string, so callers get the key but no value.
        result.put("pixelRatio", "");
        result.put("brand", Build.BRAND);
        result.put("model", Build.MODEL);
        result.put("systemVersion", Build.VERSION.RELEASE);
        // bundleID carries the Android package name of the calling Activity's app.
        result.put("bundleID", context.getPackageName());
        // The map is always returned as success, with no code or message keys.
        callbackSuccess(result);
    }
}
