/*
 * Registered at the privacy check-update route. When the caller is an AppCompatActivity, it builds
 * a PrivacyAlterHandler around that activity, runs handlePrivacyStray and reports success. Any
 * other activity type gets failure -1 with no handler work done.
 */
package com.wb.college.privacyimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.wb.college.privacyapi.routerpath.PrivacyServiceProviderPath;
import com.wb.college.privacyimpl.lib.handler.PrivacyAlterHandler;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = PrivacyServiceProviderPath.checkUpdatePath)
public class PrivacyProtocolAlterProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, data, iRequestCallBack, delegateCallBack);

        if (activity instanceof AppCompatActivity) {
            // The handler constructor takes an AppCompatActivity, which is why the instanceof
            // check above comes first.
            PrivacyAlterHandler privacyAlterHandler = new PrivacyAlterHandler((AppCompatActivity) activity);
            privacyAlterHandler.handlePrivacyStray();

            HashMap<String, Object> callbackMap = new HashMap<>();
            // The success code here is an empty string, unlike the integer 0 that the IM providers
            // send.
            callbackMap.put("code", "");
            callbackMap.put("message", "跳转成功");
            // Success is sent right after handlePrivacyStray returns, whatever that call did.
            callbackSuccess(callbackMap);
        } else {
            callbackFail(-1, "调用不合法");
        }
    }

}
