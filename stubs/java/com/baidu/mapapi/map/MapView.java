/*
 * Stand-in for the Baidu map SDK's MapView (the SDK, with its native OpenGL renderer, is not served
 * by a registry here). It draws a plain map: a flat background, the location layer and the markers,
 * and hands its touch events to the engine stand-in, which moves the map through the app's gesture
 * code.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapViewInterface;
import com.baidu.platform.comapi.map.ProjectionInterface;

/**
 * Map rotation, overlooking, flat markers and accuracy circles never show in this drawing, unlike
 * the SDK's renderer.
 */
public class MapView extends View implements MapViewInterface {
    private final MapController controller = new MapController();
    private final BaiduMap map = new BaiduMap(this, controller);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        controller.setMapView(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Both toggles are empty here, while the SDK shows or hides its scale bar and zoom buttons.
     */
    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    /**
     * These lifecycle calls are empty, whereas the SDK's view uses them to manage its renderer.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public ProjectionInterface getProjection() {
        return controller.projection();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controller.setScreenSize(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.onLoaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return controller.handleTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        Projection projection = map.getProjection();
        for (MarkerOptions marker : map.markers) {
            if (!marker.visible || marker.icon == null || marker.icon.getBitmap() == null) {
                continue;
            }
            Point point = marker.fixedScreenPosition != null ? marker.fixedScreenPosition : projection.toScreenLocation(marker.position);
            Bitmap icon = marker.icon.getBitmap();
            // a marker stands on its point: centred, bottom edge on it
            canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), paint);
        }
        if (map.isMyLocationEnabled() && map.locationData != null) {
            Point point = projection.toScreenLocation(new com.baidu.mapapi.model.LatLng(map.locationData.latitude, map.locationData.longitude));
            BitmapDescriptor marker = map.locationConfiguration == null ? null : map.locationConfiguration.customMarker;
            if (marker != null && marker.getBitmap() != null) {
                Bitmap icon = marker.getBitmap();
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, paint);
            } else {
                paint.setColor(Color.rgb(0x2D, 0x7C, 0xFF));
                canvas.drawCircle(point.x, point.y, 12f, paint);
            }
        }
    }
}
