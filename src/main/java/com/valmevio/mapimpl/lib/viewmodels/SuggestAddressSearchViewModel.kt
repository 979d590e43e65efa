/*
 * Keeps keyword-suggestion results for the UI as LiveData of a DataWrapper. The first
 * searchSuggestAddressList call creates a MapSuggestAddressImpl and its listener, and later
 * searches reuse them. Every search publishes a loading state, and each result publishes success
 * and then complete.
 */
package com.valmevio.mapimpl.lib.viewmodels

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valmevio.basekit.lib.model.DataWrapper
import com.valmevio.mapimpl.lib.interfaces.IRequestSuggestionAddress
import com.valmevio.mapimpl.lib.listeners.PoiAddressListener
import com.valmevio.mapimpl.lib.model.AddressInfo
import com.valmevio.mapimpl.lib.resposityImpl.MapSuggestAddressImpl

/**
 * 关键词联想或建议的地址集合
 */
class SuggestAddressSearchViewModel : ViewModel() {
    private var suggestionRequest: IRequestSuggestionAddress? = null

    private var poiAddressListener: PoiAddressListener? = null
    var liveData: MutableLiveData<DataWrapper<List<AddressInfo>>> = MutableLiveData()
    /**
     * This one object is shared across all emissions, so observers receive the same object with
     * its state changed.
     */
    private var dataSource = DataWrapper<List<AddressInfo>>()

    override fun onCleared() {
        super.onCleared()
        suggestionRequest?.stopRequest()
    }

    /**
     * It must run on the main thread because it calls setValue on liveData.
     */
    @MainThread
    fun searchSuggestAddressList(keyword: String, city: String, cityLimit: Boolean) {
        suggestionRequest?.let { them ->

        } ?: also {
            suggestionRequest = MapSuggestAddressImpl()
            poiAddressListener = object : PoiAddressListener {
                override fun onReceiveResult(addressPoiList: List<AddressInfo>) {
                    // Unlike in the location view model, an empty list still goes through success
                    // before complete.
                    dataSource.success(addressPoiList)
                    liveData.value = dataSource
                    dataSource.complete()
                    liveData.value = dataSource
                }
            }
            suggestionRequest?.addObserver(poiAddressListener!!)
        }
        dataSource.loading()
        liveData.value = dataSource
        suggestionRequest?.requestSuggestionAddress(keyword = keyword, city = city, cityLimit = cityLimit)

    }
}
