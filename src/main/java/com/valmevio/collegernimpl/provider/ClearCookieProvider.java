package com.valmevio.collegernimpl.provider;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.collegernimpl.kit.listener.ActivityDestroyListener;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://rn/clearAllCookie")
public class ClearCookieProvider extends AbsServiceProvider implements ActivityDestroyListener {
    /**
     * Holds the shared CookieManager singleton and is set only in onCreate.
     */
    private CookieManager mCookieManager;
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        mCookieManager = CookieManager.getInstance();
        // Success is reported with code 0 whatever the outcome, and isClear carries the Boolean
        // the platform passes back.
        mCookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                HashMap<Object, Object> hashMap = new HashMap<>();
                hashMap.put("code", 0);
                hashMap.put("message", "清楚Cookie操作成功");
                hashMap.put("isClear", aBoolean);
                callbackSuccess(hashMap);
            }
        });
        // Runs without waiting for the removal callback and asks the manager to write its current
        // cookie state to storage.
        mCookieManager.flush();
    }

    @Override
    public void onActivityDestroy() {
    }
}
