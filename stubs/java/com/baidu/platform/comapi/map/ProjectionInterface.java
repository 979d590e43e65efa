/* Stand-in for the Baidu map SDK's engine projection (the SDK is not served by a registry here). */
package com.baidu.platform.comapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface ProjectionInterface {
    GeoPoint fromPixels(int x, int y);
}
