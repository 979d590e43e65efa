package com.valmevio.mapimpl.lib

import com.valmevio.mapimpl.lib.config.LocationConfig
import com.valmevio.mapimpl.lib.interfaces.ILocationClient
import com.valmevio.mapimpl.lib.listeners.MapLocationListener
import com.valmevio.mapimpl.lib.mapclient.BaiduMapLocationClient

/**
 * @Description: 定位工具，全局共用一个定位客户端
 * The client is created on first use, before its option and listener are set, since
 * BaiduMapLocationClient ignores both while it has no client. releaseResource drops the client
 * with its listener, so the next user configures a new one.
 */
class MapLocationUtils private constructor() {

    private var locationClient: ILocationClient? = null

    companion object {
        private val instance = MapLocationUtils()

        fun getInstance(): MapLocationUtils = instance
    }

    private fun client(): ILocationClient {
        return locationClient ?: BaiduMapLocationClient().also {
            it.create()
            locationClient = it
        }
    }

    fun configLocation(locationConfig: LocationConfig) {
        client().configLocation(locationConfig)
    }

    fun configListener(locationListener: MapLocationListener) {
        client().configListener(locationListener)
    }

    fun startLocation() {
        client().startLocation()
    }

    fun stopLocation() {
        locationClient?.stopLocation()
    }

    fun releaseResource() {
        locationClient?.destroy()
        locationClient = null
    }
}
