/*
 * Stand-in for the Baidu map SDK's gesture monitor (the SDK is not served by a registry here): the
 * end of a gesture is the end of the map's move, which the controller reports to the map.
 */
package com.baidu.platform.comapi.map;

public class GestureMonitor {
    private final MapController controller;

    GestureMonitor(MapController controller) {
        this.controller = controller;
    }

    public void onOverlook() {
    }

    public void onRotate() {
    }

    public void onGestureEnd(float level) {
        controller.mapStatusChangeFinish();
    }
}
