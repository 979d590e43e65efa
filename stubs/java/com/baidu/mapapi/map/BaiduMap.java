/*
 * Stand-in for the Baidu map SDK's BaiduMap (the SDK, with its native map engine, is not served by
 * a registry here). The map's state lives in the engine stand-in (MapController); moves that the
 * app asks for are taken at once and reported on the main thread as the SDK does (start, change,
 * finish), moves made by the user's fingers as the gesture code makes them.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.map.MapController;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_API_ANIMATION = 2;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView view;
    private final MapController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean myLocationEnabled;
    private boolean applying;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusListener;
    MyLocationConfiguration locationConfiguration;
    MyLocationData locationData;
    final List<MarkerOptions> markers = new ArrayList<>();

    BaiduMap(MapView view, MapController controller) {
        this.view = view;
        this.controller = controller;
        controller.setMapStatusListener(new MapController.MapStatusListener() {
            @Override
            public void onMapStatusChangeStart(int reason) {
                notifyStart(reason);
            }

            @Override
            public void onMapStatusChange() {
                view.invalidate();
                if (!applying && statusListener != null) {
                    statusListener.onMapStatusChange(getMapStatus());
                }
            }

            @Override
            public void onMapStatusChangeFinish() {
                if (statusListener != null) {
                    statusListener.onMapStatusChangeFinish(getMapStatus());
                }
            }
        });
    }

    private void notifyStart(int reason) {
        if (statusListener != null) {
            MapStatus status = getMapStatus();
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, reason);
        }
    }

    public MapStatus getMapStatus() {
        com.baidu.platform.comapi.map.MapStatus status = controller.getMapStatus();
        return new MapStatus(new LatLng(status.centerPtY, status.centerPtX), status.level, status.rotation, status.overlooking);
    }

    public void setMapStatus(MapStatusUpdate update) {
        com.baidu.platform.comapi.map.MapStatus before = controller.getMapStatus();
        com.baidu.platform.comapi.map.MapStatus after = before.copy();
        MapStatus target = update.status;
        if (target.target != null) {
            after.centerPtX = target.target.longitude;
            after.centerPtY = target.target.latitude;
        }
        if (!Float.isNaN(target.zoom)) {
            after.level = target.zoom;
        }
        if (!Float.isNaN(target.rotate)) {
            after.rotation = (int) target.rotate;
        }
        if (!Float.isNaN(target.overlook)) {
            after.overlooking = (int) target.overlook;
        }
        applying = true;
        controller.setMapStatus(after);
        applying = false;
        com.baidu.platform.comapi.map.MapStatus now = controller.getMapStatus();
        if (now.centerPtX == before.centerPtX && now.centerPtY == before.centerPtY && now.level == before.level
                && now.rotation == before.rotation && now.overlooking == before.overlooking) {
            return;
        }
        handler.post(() -> {
            notifyStart(REASON_DEVELOPER_ANIMATION);
            if (statusListener != null) {
                statusListener.onMapStatusChange(getMapStatus());
                statusListener.onMapStatusChangeFinish(getMapStatus());
            }
        });
    }

    /** Without a renderer there is nothing to animate: the move is taken at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    /** Draws the location layer above (true) or below the other overlays; one layer order here. */
    public void changeLocationLayerOrder(boolean onTop) {
    }

    public UiSettings getUiSettings() {
        return new UiSettings(controller);
    }

    public Projection getProjection() {
        return new Projection(controller);
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        view.invalidate();
    }

    /** The SDK keeps its own copy of a marker's icon, so the caller may recycle it afterwards. */
    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            MarkerOptions marker = (MarkerOptions) options;
            if (marker.icon != null && marker.icon.getBitmap() != null) {
                marker.icon = new BitmapDescriptor(marker.icon.getBitmap().copy(marker.icon.getBitmap().getConfig(), false));
            }
            markers.add(marker);
            view.invalidate();
        }
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    /** The view's first layout on screen: the SDK calls the loaded callback once, on the main thread. */
    void onLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        handler.post(() -> {
            if (loadedCallback != null) {
                loadedCallback.onMapLoaded();
            }
        });
    }
}
