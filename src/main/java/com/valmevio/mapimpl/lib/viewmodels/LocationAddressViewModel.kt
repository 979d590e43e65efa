/*
 * Holds the nearby-address list for a coordinate as LiveData of a DataWrapper for the UI. The
 * first requestPoiAddress call creates one MapPoiAddressImpl and registers a listener on it, and
 * later calls reuse that object. Each request publishes a loading state, then the listener
 * publishes success and complete. onCleared stops the request object.
 */
package com.valmevio.mapimpl.lib.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valmevio.basekit.lib.model.DataWrapper
import com.valmevio.mapimpl.lib.interfaces.IRequestPoiAddress
import com.valmevio.mapimpl.lib.listeners.PoiAddressListener
import com.valmevio.mapimpl.lib.model.AddressInfo
import com.valmevio.mapimpl.lib.resposityImpl.MapPoiAddressImpl

/**
 * 当前定位获得的poi地址数据集合
 */
class LocationAddressViewModel : ViewModel() {
    private var liveData: MutableLiveData<DataWrapper<List<AddressInfo>>> = MutableLiveData()

    /**
     * One DataWrapper is reused for every emission, so each setValue publishes the same object
     * with its state changed.
     */
    private var dataSource = DataWrapper<List<AddressInfo>>()
    private var poiAddressRequest: IRequestPoiAddress? = null

    fun getPoiAddressLiveData(): MutableLiveData<DataWrapper<List<AddressInfo>>> {
        return liveData
    }

    override fun onCleared() {
        super.onCleared()
        poiAddressRequest?.stopRequest()
    }

    fun requestPoiAddress(
        radius: Int,
        latitude: Double,
        longitude: Double
    ) {
        // An existing request object is kept as it is; the elvis branch runs only when it is null.
        poiAddressRequest?.also { them ->

        } ?: also {
            poiAddressRequest = MapPoiAddressImpl().apply {
                addObserver(object : PoiAddressListener {
                    override fun onReceiveResult(addressPoiList: List<AddressInfo>) {
                        // Empty lists skip success and only publish complete, so the loading
                        // state set below is ended.
                        if (addressPoiList.isEmpty()) {
                            dataSource.complete()
                            liveData.value = dataSource
                            return
                        }
                        // A non-empty list is published twice: once in the success state, then
                        // again after complete.
                        dataSource.success(addressPoiList)
                        liveData.value = dataSource
                        dataSource.complete()
                        liveData.value = dataSource
                    }
                })
            }
        }
        dataSource.loading()
        liveData.value = dataSource
        poiAddressRequest?.requestPoiAddress(
            radius,
            latitude,
            longitude
        )
    }
}
