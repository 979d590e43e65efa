/*
 * Applies screen settings from a web page to the activity that ActivityManagers reports as
 * current, not to the activity passed in. "keepScreenOn" equal to "1" keeps the screen on, and
 * "highlight" equal to "1" sets the brightness to 255. Any other value or a missing key leaves
 * that setting unchanged.
 */
package com.valmevio.weblib.delegate.impl;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.utilimpl.lib.utils.GsonUtil;
import com.valmevio.weblib.utils.ScreenUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Function：屏幕设置
 */
@Route(path = "college://system/screenSetting")
public class SystemScreenPlugin extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack request, DelegateCallBack delegate) {
        super.onCreate(activity, data, request, delegate);
        if (requestProviderBean.params != null) {
            // The TypeToken keeps the generic type so Gson builds a HashMap of String to String.
            HashMap<String, String> map = GsonUtil.Companion.getGson().fromJson(requestProviderBean.params, new TypeToken<HashMap<String, String>>() {}.getType());
            // When the params are null, parse to null, or no activity is current, nothing changes,
            // yet success is still reported below.
            if(map!=null&&ActivityManagers.Companion.getINSTANCE().getCurrentActivity()!=null) {
                // TextUtils.equals handles null, so a missing key counts as not "1".
                if (TextUtils.equals("1", map.get("keepScreenOn"))) {
                    ScreenUtil.keepScreenOn(ActivityManagers.Companion.getINSTANCE().getCurrentActivity());
                }
                if (TextUtils.equals("1", map.get("highlight"))) {
                    ScreenUtil.setBrightness(ActivityManagers.Companion.getINSTANCE().getCurrentActivity(), 255);
                }
            }
        }
        // Every call ends with result "1", whether or not any setting was applied.
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("result", "1");
        callbackSuccess(dataMap);
    }

}
