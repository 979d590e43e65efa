package com.valmevio.mapimpl.lib.listeners

import com.valmevio.mapimpl.lib.model.LocationInfo

/**
 * @Description: 定位监听者
 */

interface MapLocationListener {

    /**
     * 接收scanSpan的定位结果
     * @param locationInfo
     */
    fun onReceiveLocation(locationInfo: LocationInfo)


    /**
     * 定位请求失败后的类型和描述信息
     * @param errorCode
     * @param errorInfo
     */
    fun onLocationFailed(errorCode: String, errorInfo: String)

}
