/*
 * Checks device settings for a screen hosted by an AppCompatActivity. When location is off, the
 * user is shown LocationServiceTipDialogFragment and false is returned, so the caller can stop its
 * location work.
 */
package com.valmevio.mapimpl.kit.utils

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.location.LocationManagerCompat
import com.valmevio.mapimpl.kit.fragments.LocationServiceTipDialogFragment

/**
 * @Description: 网络和定位服务检查
 */
class LocationServiceTool(private val activity: AppCompatActivity) {

    fun isNetworkAvailable(): Boolean {
        // A missing service counts as no network, and so does an active network that is not
        // connected.
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * 定位服务开启时返回true；未开启时弹窗提示前往设置开启，返回false
     */
    fun checkAndSetLocationService(): Boolean {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager != null && LocationManagerCompat.isLocationEnabled(manager)) {
            return true
        }
        // Showing a dialog after onSaveInstanceState throws IllegalStateException, so the tip is
        // skipped then, but false is still returned.
        if (!activity.supportFragmentManager.isStateSaved) {
            LocationServiceTipDialogFragment().show(activity.supportFragmentManager, LocationServiceTipDialogFragment::class.java.simpleName)
        }
        return false
    }
}
