/*
 * Lets a web page open the system location settings. When location is off on API 23 or later and
 * fine location is not granted, onCreate asks for permissions and defers its answer to
 * onRequestPermissionsResult, which must be routed back here with request code
 * BAIDU_READ_PHONE_STATE. Otherwise it launches the settings screen or, when location is already
 * on, answers at once. Every answer goes through callback as a map whose "result" is "1" or "0".
 */
package com.valmevio.weblib.delegate.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmevio.weblib.utils.LocationUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Function：Web打开原生地址设置页面
 */
@Route(path = "college://location/openSystemLocationPage")
public class LocationSettingPlugin extends AbsServiceProvider {

    public static final int PRIVATE_CODE = 1315;

    public static final int BAIDU_READ_PHONE_STATE = 100;

    /**
     * All three are requested together; the result check reads only the first two entries, coarse
     * and fine location.
     */
    public static final String[] LOCATIONGPS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack request, DelegateCallBack delegate) {
        super.onCreate(activity, data, request, delegate);
        boolean mapAuthorityState = LocationUtil.getMapAuthorityState(activity);

        // When location is already enabled, no screen is shown and "1" is sent straight away.
        if (!mapAuthorityState) {
            // Runtime permissions exist only from API 23, so older devices go straight to the
            // settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int ret = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, LOCATIONGPS, BAIDU_READ_PHONE_STATE);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                    // The answer is sent right after launching, so "1" means the screen was
                    // opened, not that the user turned location on.
                    activity.startActivityForResult(localIntent, PRIVATE_CODE);
                    callback("1");
                }
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                activity.startActivityForResult(localIntent, PRIVATE_CODE);
                callback("1");
            }
        }else{
            callback("1");
        }
    }

    @Nullable
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        if (requestCode == BAIDU_READ_PHONE_STATE) {
            //回传鉴权结果后结束
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                callback("1");
            }else{
                callback("0");
            }
            finish();
        }
    }

    /**
     * Wraps the message as {"result": msg} so every answer from this provider has the same shape.
     */
    private void callback(String msg){
        HashMap<String, String> map = new HashMap<>();
        map.put("result", msg);
        callbackSuccess(map);
    }
}
