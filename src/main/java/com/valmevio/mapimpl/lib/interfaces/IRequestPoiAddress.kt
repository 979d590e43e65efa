package com.valmevio.mapimpl.lib.interfaces

import com.valmevio.mapimpl.lib.listeners.PoiAddressListener

/**
 *
 *@Description: poi检索获取地址接口
 *
 */

interface IRequestPoiAddress {

    /**
     * 搜索POI
     *
     * @param radius
     * @param latitude
     * @param longitude
     */
    fun requestPoiAddress(radius: Int, latitude: Double, longitude: Double): IRequestPoiAddress

    /**
     * 结束搜索：内部维护资源释放时机
     *
     */
    fun stopRequest()

    /**
     * 监听者（页面）
     */
    fun addObserver(resultObserver: PoiAddressListener)
}
