/*
 * A router service provider that returns one location result to the caller. onCreate configures
 * the shared MapLocationUtils instance and installs a listener, then runs its checks in order:
 * network, then location service, then fine-location permission. Locating starts only once
 * permission is granted. On this path, each way the request ends (a fix, a location error, a
 * failed check, or a refused or cancelled permission) first calls releaseResource on the shared
 * instance. It then answers through callbackSuccess or callbackFail.
 */
package com.valmevio.mapimpl.providers;

import android.Manifest;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.wb.college.permissionimpl.lib.handler.CollegePermission;
import com.wb.college.permissionimpl.lib.interfaces.PermissionCallBack;
import com.valmevio.basekit.kit.permission.PermissionApplyHelper;
import com.valmevio.basekit.kit.permission.PermissionListener;
import com.valmevio.basekit.lib.model.PermissionRequest;
import com.valmevio.mapapi.routerpath.MapServiceProviderPath;
import com.valmevio.mapimpl.kit.utils.LocationServiceTool;
import com.valmevio.mapimpl.lib.MapLocationUtils;
import com.valmevio.mapimpl.lib.config.LocationConfig;
import com.valmevio.mapimpl.lib.listeners.MapLocationListener;
import com.valmevio.mapimpl.lib.model.LocationInfo;
import com.valmevio.utilimpl.lib.utils.GsonUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

@Route(path = MapServiceProviderPath.getLocationPath)
public class LocationServiceProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> hashMap, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, hashMap, iRequestCallBack, delegateCallBack);
        // The configuration and the listener are both set on the shared instance before any check
        // runs, so a later startLocation uses them.
        MapLocationUtils.Companion.getInstance().configLocation(new LocationConfig(true,1 * 1000,true,"bd091"));
        MapLocationListener listener = new MapLocationListener() {
            @Override
            public void onReceiveLocation(@NotNull LocationInfo location) {
                // The release comes before the callback, as on every other exit of this request.
                MapLocationUtils.Companion.getInstance().releaseResource();
                // The LocationInfo is turned into JSON and back so that the callback receives a
                // HashMap<String,Object> rather than the model object.
                HashMap locationMap = (HashMap) GsonUtil.Companion.fromJson(GsonUtil.Companion.toJson(location),new TypeToken<HashMap<String,Object>>(){}.getType());
                callbackSuccess(locationMap);
            }

            @Override
            public void onLocationFailed(@NotNull String errCode, @NotNull String msg) {
                MapLocationUtils.Companion.getInstance().releaseResource();
                // errCode arrives as a string and becomes the int failure code; Integer.parseInt
                // throws NumberFormatException if it is not numeric.
                callbackFail(Integer.parseInt(errCode),msg);
            }
        };
        MapLocationUtils.Companion.getInstance().configListener(listener);
        // Checks run last, after the listener is in place, so a result cannot arrive before a
        // listener exists.
        checkPermissionAndLocation();
    }

    /**
     * Casts the activity from onCreate to AppCompatActivity, so a plain Activity throws
     * ClassCastException; a missing network fails with -1 before the location service is looked
     * at.
     */
    private void checkPermissionAndLocation(){
        /**
         * 判断网络是否开启
         * 判断定位服务是否开启
         * 都满足后调用位置权限和开始定位
         */
        LocationServiceTool locationServiceTool = new LocationServiceTool((AppCompatActivity) activity);
        if (!locationServiceTool.isNetworkAvailable()){
            MapLocationUtils.Companion.getInstance().releaseResource();
            callbackFail(-1,"请检测网络连接");
            return;
        }
        // A true result leads on to the permission request; false releases and fails with -1.
        if (locationServiceTool.checkAndSetLocationService()){
            checkPermission();
        }else {
            MapLocationUtils.Companion.getInstance().releaseResource();
            callbackFail(-1,"位置服务未开启");
        }
    }
    private void checkPermission(){
        // Requests the "LOCATION_FINE" key: cancel and deny both release and fail with -1, and
        // grand starts locating.
        CollegePermission.getInstance().requestPermissions(activity,new String[]{"LOCATION_FINE"}, new PermissionCallBack(){

            @Override
            public void cancel() {
                MapLocationUtils.Companion.getInstance().releaseResource();
                callbackFail(-1,"取消申请权限");
            }

            @Override
            public void deny() {
                MapLocationUtils.Companion.getInstance().releaseResource();
                callbackFail(-1,"申请定位权限失败");
            }

            @Override
            public void grand() {
                // No release here; the listener set in onCreate releases once a fix or an error
                // comes back.
                getLocation();
            }
        }
        );
    }

    private void getLocation(){
        // The result comes back through the MapLocationListener configured in onCreate.
        MapLocationUtils.Companion.getInstance().startLocation();
    }


    private void oldCheckPermission(){
        PermissionRequest mPermissionRequest = new PermissionRequest.PermissionRequestBuilder()
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .setTipContent("获取定位需要开启位置权限")
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onAllNeedPermissionsGranted() {
                        getLocation();
                    }

                    @Override
                    public void onPermissionDenied() {
                        callbackFail(-1,"申请定位权限失败");
                    }

                    @Override
                    public void onNeverAskAgain() {

                    }
                }).createRequest();
        PermissionApplyHelper.Companion.getINSTANCE().applyPermission(mPermissionRequest);
    }
}
