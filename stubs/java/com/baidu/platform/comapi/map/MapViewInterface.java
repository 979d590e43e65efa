/* Stand-in for the Baidu map SDK's engine view interface (the SDK is not served by a registry here). */
package com.baidu.platform.comapi.map;

public interface MapViewInterface {
    ProjectionInterface getProjection();
}
