package com.valmevio.mapimpl.lib.interfaces

import com.valmevio.mapimpl.lib.listeners.PoiAddressListener

/**
 * @Description: 地址建议接口
 *
 */

interface IRequestSuggestionAddress {

    // 发起建议搜索
    fun requestSuggestionAddress(keyword: String, city: String, cityLimit: Boolean)

    // 结束搜索
    fun stopRequest()

    // 监听者（页面）
    fun addObserver(resultObserver: PoiAddressListener)

}
