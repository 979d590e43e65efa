/* Stand-in for the Baidu map SDK's GeoCodeResult (the SDK is not served by a registry here). */
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
