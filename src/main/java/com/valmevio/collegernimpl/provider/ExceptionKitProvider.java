package com.valmevio.collegernimpl.provider;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.collegernimpl.kit.activities.DefaultErrorScreen;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://rn/errorScreen")
public class ExceptionKitProvider extends AbsServiceProvider {
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        // The @NonNull annotation is not enforced at runtime, so this check is what handles a
        // caller that passes null.
        if (activity != null) {
            Intent intent = new Intent(activity, DefaultErrorScreen.class);
            activity.startActivity(intent);
            // Success is reported as soon as startActivity returns, before the error screen has
            // actually appeared.
            HashMap<Object, Object> hashMap = new HashMap<>();
            hashMap.put("code", 0);
            hashMap.put("message", "跳转成功");
            callbackSuccess(hashMap);
            return;
        }
        callbackFail(-1, "跳转失败");
    }
}
