/*
 * Stand-in for the Baidu map SDK's engine controller (the SDK, with its native map engine, is not
 * served by a registry here). It keeps the map's state (centre, zoom level, rotation, overlooking)
 * and takes the view's touch events through the app's own gesture code
 * (MultiTouchGestureDetector and TouchGestureDispatcher), as the engine does; BaiduMap reads its
 * state and hears its moves.
 */
package com.baidu.platform.comapi.map;

import android.view.MotionEvent;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.gesture.TouchGestureDispatcher;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchGestureDetector;

public class MapController {
    public static boolean isCompass = false;

    /** BaiduMap.OnMapStatusChangeListener's reason for a move made by the user's fingers. */
    public static final int REASON_GESTURE = 1;

    public enum MapControlMode {
        DEFAULT,
        INDOOR,
        STREET
    }

    /** What the map hears of the engine's moves. */
    public interface MapStatusListener {
        void onMapStatusChangeStart(int reason);

        void onMapStatusChange();

        void onMapStatusChangeFinish();
    }

    private final MapStatus status = new MapStatus();
    private final GestureMonitor gestureMonitor = new GestureMonitor(this);
    private final MultiTouchGestureDetector detector = new MultiTouchGestureDetector(new TouchGestureDispatcher(this));
    private MapViewInterface mapView;
    private MapStatusListener listener;
    private int screenWidth;
    private int screenHeight;
    private boolean zoomEnabled = true;
    private boolean rotateEnabled = true;
    private boolean overlookEnabled = true;
    private boolean scrollEnabled = true;
    private boolean moving;

    public MapController() {
        // the SDK opens on Beijing
        status.centerPtX = 116.404;
        status.centerPtY = 39.915;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    public void setMapView(MapViewInterface mapView) {
        this.mapView = mapView;
    }

    public MapViewInterface getMapView() {
        return mapView;
    }

    public void setMapStatusListener(MapStatusListener listener) {
        this.listener = listener;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** Screen pixels per degree at a zoom level: 256 pixels span the world at level 0. */
    public static double pixelsPerDegree(float level) {
        return 256.0 * Math.pow(2.0, level) / 360.0;
    }

    /** A flat projection around the centre, north up. */
    public ProjectionInterface projection() {
        return (x, y) -> {
            double k = pixelsPerDegree(status.level);
            return new GeoPoint(status.centerPtY - (y - screenHeight / 2.0) / k, status.centerPtX + (x - screenWidth / 2.0) / k);
        };
    }

    /** The current state; its offsets are 0, as the centre is kept with them applied. */
    public MapStatus getMapStatus() {
        return status.copy();
    }

    /**
     * Takes a new state. The point (centerPtX, centerPtY) is shown xOffset pixels right of and
     * yOffset pixels above the screen centre; the engine keeps the level within 4..21 and the
     * overlooking within minOverlooking..0.
     */
    public void setMapStatus(MapStatus newStatus) {
        status.level = Math.max(4.0F, Math.min(21.0F, newStatus.level));
        double k = pixelsPerDegree(status.level);
        double[] center = engineRounded(newStatus.centerPtY - newStatus.yOffset / k, newStatus.centerPtX - newStatus.xOffset / k);
        status.centerPtY = center[0];
        status.centerPtX = center[1];
        status.rotation = ((newStatus.rotation % 360) + 360) % 360;
        status.minOverlooking = newStatus.minOverlooking;
        status.overlooking = Math.max(newStatus.minOverlooking, Math.min(0, newStatus.overlooking));
        status.bOverlookSpringback = newStatus.bOverlookSpringback;
        if (listener != null) {
            listener.onMapStatusChange();
        }
    }

    /**
     * The engine keeps the centre in projected metres, to the centimetre, so a centre read back is
     * that rounding away from the one set, as with the SDK's engine.
     */
    private static double[] engineRounded(double latitude, double longitude) {
        double radius = 6378137.0;
        double x = Math.round(Math.toRadians(longitude) * radius * 100.0) / 100.0;
        double y = Math.round(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) * radius * 100.0) / 100.0;
        return new double[]{Math.toDegrees(2 * Math.atan(Math.exp(y / radius)) - Math.PI / 2), Math.toDegrees(x / radius)};
    }

    /** Without an engine to animate, the state is taken at once. */
    public void setMapStatusWithAnimation(MapStatus newStatus, int duration) {
        setMapStatus(newStatus);
    }

    public float getZoomLevel() {
        return status.level;
    }

    public GestureMonitor getGestureMonitor() {
        return gestureMonitor;
    }

    public void mapStatusChangeStart() {
        if (moving) {
            return;
        }
        moving = true;
        if (listener != null) {
            listener.onMapStatusChangeStart(REASON_GESTURE);
        }
    }

    void mapStatusChangeFinish() {
        if (!moving) {
            return;
        }
        moving = false;
        if (listener != null) {
            listener.onMapStatusChangeFinish();
        }
    }

    /** A message to the native engine (here: the touch that ends a gesture); there is no engine. */
    public void MapMsgProc(int what, int arg1, int arg2, int arg3, int arg4, double x1, double y1, double x2, double y2) {
    }

    public boolean isEnableZoom() {
        return zoomEnabled;
    }

    public void setEnableZoom(boolean enabled) {
        zoomEnabled = enabled;
    }

    /** Two-finger rotation and panning, which the rotate gesture setting turns on and off. */
    public boolean is3DGestureEnable() {
        return rotateEnabled;
    }

    public void set3DGestureEnable(boolean enabled) {
        rotateEnabled = enabled;
    }

    public boolean isOverlookGestureEnable() {
        return overlookEnabled;
    }

    public void setOverlookGestureEnable(boolean enabled) {
        overlookEnabled = enabled;
    }

    public boolean isCanTouchMove() {
        return scrollEnabled;
    }

    public void setCanTouchMove(boolean enabled) {
        scrollEnabled = enabled;
    }

    public MapControlMode getMapControlMode() {
        return MapControlMode.DEFAULT;
    }

    public boolean isNaviMode() {
        return false;
    }

    public NaviMapViewListener getNaviMapViewListener() {
        return null;
    }
}
