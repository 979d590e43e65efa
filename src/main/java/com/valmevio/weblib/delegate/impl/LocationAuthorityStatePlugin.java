/*
 * Reports whether location is enabled, as decided by LocationUtil.getMapAuthorityState, by
 * answering with a map whose "isOpen" is "1" or "0".
 */
package com.valmevio.weblib.delegate.impl;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.weblib.utils.LocationUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Function：获取定位是否开启
 */

@Route(path = "college://location/getAuthorityState")
public class LocationAuthorityStatePlugin extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack request, DelegateCallBack delegate) {
        super.onCreate(activity, data, request, delegate);
        boolean mapAuthorityState = LocationUtil.getMapAuthorityState(activity);
        HashMap<String,String> map = new HashMap();
        // A disabled state is still sent through callbackSuccess, so callers must read "isOpen"
        // rather than rely on a success or failure distinction.
        if(mapAuthorityState){
            map.put("isOpen","1");
        }else{
            map.put("isOpen","0");
        }
        callbackSuccess(map);
    }
}
