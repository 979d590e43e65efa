/* Stand-in for the Baidu map SDK's UiSettings (the SDK is not served by a registry here). */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.map.MapController;

public final class UiSettings {
    private final MapController controller;

    UiSettings(MapController controller) {
        this.controller = controller;
    }

    public boolean isRotateGesturesEnabled() {
        return controller.is3DGestureEnable();
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        controller.set3DGestureEnable(enabled);
    }
}
