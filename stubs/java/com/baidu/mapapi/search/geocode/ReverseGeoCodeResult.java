/* Stand-in for the Baidu map SDK's ReverseGeoCodeResult (the SDK is not served by a registry here). */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * A miss shows only as a null address and description, as this stub has no error code like the
 * SDK's result.
 */
public class ReverseGeoCodeResult {
    private final String address;
    private final String sematicDescription;
    private final LatLng location;
    private final List<PoiInfo> poiList;

    ReverseGeoCodeResult(String address, String sematicDescription, LatLng location, List<PoiInfo> poiList) {
        this.address = address;
        this.sematicDescription = sematicDescription;
        this.location = location;
        this.poiList = poiList;
    }

    public String getAddress() {
        return address;
    }

    public String getSematicDescription() {
        return sematicDescription;
    }

    public LatLng getLocation() {
        return location;
    }

    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
