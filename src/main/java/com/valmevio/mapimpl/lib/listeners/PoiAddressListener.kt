package com.valmevio.mapimpl.lib.listeners

import com.valmevio.mapimpl.lib.model.AddressInfo

/**
 *
 *@Description: Poi信息回调
 *
 */

interface PoiAddressListener {

    /**
     * @param addressPoiList 检索得到的地址列表
     */
    fun onReceiveResult(addressPoiList: List<AddressInfo>)
}
