package com.valmevio.mapimpl.lib.interfaces

import com.valmevio.mapimpl.lib.config.LocationConfig
import com.valmevio.mapimpl.lib.listeners.MapLocationListener

/**
 *
 *@Description: 定位客户端接口
 *
 */

interface ILocationClient {

    /**
     * 提前加载客户端
     */
    fun create()

    /**
     * 销毁
     */
    fun destroy()

    /**
     * 开启定位
     */
    fun startLocation()

    /**
     * 停止定位
     */
    fun stopLocation()

    /**
     * 配置定位参数
     */
    fun configLocation(locationConfig: LocationConfig)

    /**
     * 配置定位回调
     */
    fun configListener(locationListener: MapLocationListener)
}
