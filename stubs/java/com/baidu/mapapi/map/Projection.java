/* Stand-in for the Baidu map SDK's Projection (the SDK is not served by a registry here). */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.map.MapController;

public final class Projection {
    private final MapController controller;

    Projection(MapController controller) {
        this.controller = controller;
    }

    /** Where a point shows on the map view: the flat projection of the engine stand-in. */
    public Point toScreenLocation(LatLng latLng) {
        com.baidu.platform.comapi.map.MapStatus status = controller.getMapStatus();
        double k = MapController.pixelsPerDegree(status.level);
        int x = (int) Math.round(controller.getScreenWidth() / 2.0 + (latLng.longitude - status.centerPtX) * k);
        int y = (int) Math.round(controller.getScreenHeight() / 2.0 - (latLng.latitude - status.centerPtY) * k);
        return new Point(x, y);
    }
}
