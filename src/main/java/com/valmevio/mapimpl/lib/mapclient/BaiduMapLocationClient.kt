/*
 * Wraps the Baidu location SDK's LocationClient behind ILocationClient and turns its callbacks
 * into LocationInfo for a MapLocationListener. create() must run before configListener and
 * configLocation, because both reach the SDK only through locationClient and do nothing while it
 * is null. startLocation starts the client, and destroy unregisters the last listener. The nested
 * listener decides on each callback whether to report a failure, forward a result or stay silent.
 */
package com.valmevio.mapimpl.lib.mapclient

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.mapimpl.lib.config.LocationConfig
import com.valmevio.mapimpl.lib.interfaces.ILocationClient
import com.valmevio.mapimpl.lib.listeners.MapLocationListener
import com.valmevio.mapimpl.lib.model.LocationInfo

/**
 *
 *@FileName: BaiduMapLocationClient
 *@Description: 百度定位客户端
 *
 */

class BaiduMapLocationClient: ILocationClient {

    companion object{
        /**
         * This is the threshold for callCount: callbacks numbered up to this value are never
         * reported as failures, so with 1 only the first callback is exempt.
         */
        const val DEFAULT_VALUE = 1
    }

    private var locationClient: LocationClient? = null

    private var myListener: BDAbstractLocationListener? = null

    override fun configListener(locationListener: MapLocationListener) {
        // This replaces any earlier wrapper. destroy unregisters only the one stored here, and its
        // callCount starts again at zero.
        myListener = MyLocationListener(locationListener)
        locationClient?.registerLocationListener(myListener)
    }

    override fun configLocation(locationConfig: LocationConfig) {
        // A fresh option is built on every call, so any setting not listed here falls back to the
        // option's default instead of keeping an earlier value.
        val option = LocationClientOption()
        // 设置发起连续定位请求的间隔
        option.scanSpan = locationConfig.locationScanSpan
        // 设置是否使用gps
        option.openGps = locationConfig.isUseGPS
        // 设置返回的定位结果坐标系
        option.coorType = "bd09ll"
        // 设置是否需要地址信息
        option.setIsNeedAddress(locationConfig.isNeedAddress)
        // 设置需要的地址类型，all为返回全部能获取的地址类型
        option.addrType = "all"
        // 不获取海拔高度信息
        option.setIsNeedAltitude(false)
        // 设置是否需要最新版本的地址信息
        option.isNeedNewVersionRgc = true
        // 设置是否需要获取定位的地址描述信息
        option.setIsNeedLocationDescribe(true)
        // 设置是否允许gps仿真结果
        option.setEnableSimulateGps(false)
        // 设置定位服务模式：低功耗模式
        option.locationMode = LocationClientOption.LocationMode.Battery_Saving
        // 设置stop的时候是否保留定位服务进程
        option.isIgnoreKillProcess = false
        locationClient?.locOption = option
    }

    override fun create() {
        locationClient = LocationClient(BaseApplication.getApplication())
    }

    /**
     * The listener is unregistered in both branches. Only a started client is also stopped, and
     * locationClient itself is kept.
     */
    override fun destroy() {
        locationClient?.apply {
            if (isStarted) {
                unRegisterLocationListener(myListener)
                stop()
            }else{
                unRegisterLocationListener(myListener)
            }
        }
    }

    override fun startLocation() {
        // This covers a skipped create(). A client made here has no listener or option, because
        // those were applied only to an existing client.
        if(locationClient == null) {
            locationClient = LocationClient(BaseApplication.getApplication())
        }
        // A running client gets requestLocation for an extra fix instead of a second start.
        if(locationClient!!.isStarted) {
            locationClient?.requestLocation()
        }else{
            locationClient?.start()
        }
    }

    override fun stopLocation() {
        locationClient?.stop()
    }

    class MyLocationListener() : BDAbstractLocationListener() {

        private var callCount = 0
        lateinit var mLocationListener: MapLocationListener

        constructor(locationListener: MapLocationListener):this() {
            mLocationListener = locationListener
        }
        override fun onReceiveLocation(bdLocation: BDLocation) {
            callCount++
            val address = bdLocation.address
            val errorType = bdLocation.locType
            // 非首次回调且不是GPS或网络定位结果时，返回错误码到回调接口中
            if (callCount > DEFAULT_VALUE && errorType != BDLocation.TypeGpsLocation && errorType != BDLocation.TypeNetWorkLocation) {
                // 定位失败后的类型和描述信息
                mLocationListener.onLocationFailed(errorType.toString(), bdLocation.locTypeDescription)
                return
            }
            // Without an address string, no callback is made at all.
            if (address.address != null) {
                // The combined address joins city, district, town and street, treating nulls as
                // empty, so a missing town is simply skipped. Province is left out.
                val locationInfo = LocationInfo(nullToEmpty(bdLocation.province),
                    nullToEmpty(bdLocation.city),
                    nullToEmpty(bdLocation.district),
                    nullToEmpty(bdLocation.street),
                    nullToEmpty(bdLocation.town),
                    nullToEmpty(bdLocation.city) + nullToEmpty(bdLocation.district) + nullToEmpty(bdLocation.town) + nullToEmpty(
                        bdLocation.street),
                    bdLocation.latitude,
                    bdLocation.longitude, bdLocation.radius, bdLocation.direction)
                mLocationListener.onReceiveLocation(locationInfo)
            }
        }

        private fun nullToEmpty(text: String?): String = text ?: ""
    }

}
