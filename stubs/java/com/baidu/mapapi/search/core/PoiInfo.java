/* Stand-in for the Baidu map SDK's PoiInfo (the SDK is not served by a registry here). */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String uid;
    public String name;
    public String address;
    public String city;
    public LatLng location;
}
