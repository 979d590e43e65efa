/*
 * Asks LocationManager about the GPS and network providers to decide whether the device can locate
 * at all.
 */
package com.valmevio.weblib.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * 定位开关状态
 */
public class LocationUtil {

    /**
     * 系统定位（GPS 或网络定位）是否打开
     */
    public static boolean getMapAuthorityState(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Either provider being on is enough; only both being off gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
