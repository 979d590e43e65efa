/*
 * Fetches keyword-based address suggestions from the map SDK's SuggestionSearch and passes them to
 * one PoiAddressListener as AddressInfo lists. The SDK listener is attached only inside
 * addObserver, so addObserver has to run before requestSuggestionAddress for any result to be
 * delivered. The search object is created once per instance. stopRequest drops the observer and
 * destroys that search object.
 */
package com.valmevio.mapimpl.lib.resposityImpl

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.valmevio.mapimpl.lib.interfaces.IRequestSuggestionAddress
import com.valmevio.mapimpl.lib.listeners.PoiAddressListener
import com.valmevio.mapimpl.lib.model.AddressInfo

/**
 * 百度地图搜索推荐地址实现
 */
class MapSuggestAddressImpl : IRequestSuggestionAddress {
    private var resultObserver: PoiAddressListener? = null

    private val suggestionSearch: SuggestionSearch

    init {
        suggestionSearch = SuggestionSearch.newInstance()
    }

    override fun addObserver(resultObserver: PoiAddressListener) {
        this.resultObserver = resultObserver
        // Each call sets both the observer field and the SDK listener again. The callback reads
        // the field, so only the latest observer is notified.
        this.suggestionSearch.setOnGetSuggestionResultListener(object : OnGetSuggestionResultListener {
            override fun onGetSuggestionResult(result: SuggestionResult?) {
                // A null result notifies nobody. A null or empty suggestion list sends an empty
                // list.
                result?.let {
                    val listAddress = mutableListOf<AddressInfo>()
                    // Entries with a null or empty address are skipped. The rest are patched in
                    // place on the SDK objects before they are mapped.
                    it.allSuggestions?.forEach { info ->
                        info.takeIf { !info.address.isNullOrEmpty() }?.also { theInfo ->
                            theInfo.district ?: run { theInfo.district = "" }
                            // A missing point becomes (-1.0, -1.0), so those suggestions reach the
                            // observer with latitude and longitude of -1.0.
                            theInfo.pt ?: run { theInfo.pt = LatLng(-1.0, -1.0) }
                            // Passed to AddressInfo by position: uid, address, key, then the
                            // point's latitude and longitude.
                            listAddress.add(
                                    AddressInfo(
                                            theInfo.uid,
                                            theInfo.address,
                                            theInfo.key,
                                            theInfo.pt.latitude,
                                            theInfo.pt.longitude)
                            )
                        }
                    }

                    resultObserver?.onReceiveResult(listAddress)
                }


            }
        })
    }

    override fun requestSuggestionAddress(keyword: String, city: String, cityLimit: Boolean) {
        suggestionSearch.requestSuggestion(
                SuggestionSearchOption().apply {
                    city(city)
                    keyword(keyword)
                    citylimit(cityLimit) // true为限制在城市范围内
                }
        )
    }

    override fun stopRequest() {
        this.resultObserver = null
        this.suggestionSearch.destroy()
    }
}
