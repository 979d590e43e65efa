/*
 * Turns a coordinate into a list of nearby addresses with the map SDK's reverse geocoder and hands
 * the list to one registered PoiAddressListener. requestPoiAddress records the coordinate and
 * starts the lookup. The geocoder later calls the listener object, which reads that recorded
 * coordinate to build the first entry. addObserver must run before the result arrives, or the
 * result is dropped. stopRequest ends the instance for good, because the geocoder is destroyed and
 * cleared.
 */
package com.valmevio.mapimpl.lib.resposityImpl

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.valmevio.mapimpl.lib.interfaces.IRequestPoiAddress
import com.valmevio.mapimpl.lib.listeners.PoiAddressListener
import com.valmevio.mapimpl.lib.model.AddressInfo

class MapPoiAddressImpl : IRequestPoiAddress {
    private var resultObserver: PoiAddressListener? = null
    private var geoCoder: GeoCoder? = null
    /**
     * These are read by the result callback, not by the request, so they must be set before
     * reverseGeoCode is called.
     */
    private var requestLatitude: Double = 0.0
    private var requestLongitude: Double = 0.0

    private val geoCodeResultListener = object : OnGetGeoCoderResultListener {
        // Forward geocoding is not used
        override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?) {  }

        override fun onGetReverseGeoCodeResult(geoCodeResult: ReverseGeoCodeResult?) {
            // A null result or a missing observer drops the result silently. A missing address
            // sends an empty list instead of the requested-location entry.
            geoCodeResult ?: return
            resultObserver ?: return

            val addressInfos = mutableListOf<AddressInfo>()
            if (geoCodeResult.address == null) {
                resultObserver?.onReceiveResult(addressInfos)
                return
            }

            extractPoiList(geoCodeResult).forEach { poiInfo ->
                addressInfos.add(AddressInfo(
                    id = poiInfo.uid ?: Math.random().toString(),
                    address = poiInfo.address,
                    shortAddress = poiInfo.name,
                    latitude = poiInfo.location.latitude,
                    longitude = poiInfo.location.longitude
                ))
            }

            // A blank semantic description falls back to the plain address; for example, "" gives
            // the address as the short title.
            var title = if (geoCodeResult.sematicDescription.isNullOrBlank())
                geoCodeResult.address
            else
                geoCodeResult.sematicDescription

            // The requested location itself goes first in the list
            addressInfos.add(0, AddressInfo(
                id = Math.random().toString(),
                address = geoCodeResult.address,
                shortAddress = title,
                latitude = requestLatitude,
                longitude = requestLongitude
            ))
            resultObserver?.onReceiveResult(addressInfos)
        }
    }

    init {
        // geoCoder is always null at this point, so each instance creates its own geocoder and
        // binds the listener to it.
        geoCoder ?: also { geoCoder = GeoCoder.newInstance() }
        geoCoder?.setOnGetGeoCodeResultListener(geoCodeResultListener)
    }

    private fun extractPoiList(result: ReverseGeoCodeResult): MutableList<PoiInfo> {
        // A null poiList yields an empty list, so the result then holds only the
        // requested-location entry.
        return result.poiList ?: mutableListOf<PoiInfo>()
    }


    override fun addObserver(resultObserver: PoiAddressListener) {
        this.resultObserver = resultObserver
    }

    /**
     * The coordinates are stored before the request so the callback can read them.
     */
    override fun requestPoiAddress(radius: Int, latitude: Double, longitude: Double): IRequestPoiAddress {
        val reverseGeoCodeOption = ReverseGeoCodeOption().apply {
            location(LatLng(latitude, longitude))
            newVersion(1)
            radius(radius)
        }
        requestLatitude = latitude
        requestLongitude = longitude

        geoCoder?.reverseGeoCode(reverseGeoCodeOption)
        return this
    }

    override fun stopRequest() {
        resultObserver = null
        geoCoder?.destroy()
        // With geoCoder null, later requestPoiAddress calls do nothing and no callback follows.
        geoCoder = null
    }
}
