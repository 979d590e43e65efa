/*
 * A route-registered service that starts the app-details settings screen for the running package.
 * It reports back through the base class callbacks: failure with -1 if nothing could be started,
 * otherwise a map with code 0 and a message.
 */
package com.wb.college.permissionimpl.providers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wb.college.permissionapi.routerpath.PermissionServiceProviderPath;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Opens the system settings page of this app, where the user can grant permissions.
 */
@Route(path = PermissionServiceProviderPath.openSystemPath)
public class PermissionSystemSettingProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI plus this app's package name selects this app's entry in the settings
        // screen instead of the general app list.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // When no activity handles the intent, startActivity throws. The request then fails
            // with -1, and no success is sent.
            callbackFail(-1, "打开系统设置失败");
            return;
        }
        // Success means only that the settings screen was started, not that any permission was
        // granted.
        HashMap<String, Object> result = new HashMap<>();
        result.put("code", 0);
        result.put("message", "open system setting success");
        callbackSuccess(result);
    }
}
