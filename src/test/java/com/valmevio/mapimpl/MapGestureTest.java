/*
 * Robolectric tests that send synthetic two-finger gestures through MapGestures to a Baidu MapView
 * and check the resulting MapStatus. They cover a pinch zoom, a twist rotation, a two-finger swipe
 * that tilts the map, and a two-finger drag that pans without rotating. Each test gets a fresh
 * 1080x1920 view from setUp, whose listener records the start and finish of each status change in
 * the heard list. The last test uses the address page's own map, where rotation stays off but a
 * pinch still zooms.
 */
package com.valmevio.mapimpl;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.valmevio.mapimpl.kit.activities.AddressInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: two-finger touches on the map view go through MultiTouchGestureDetector and
 * TouchGestureDispatcher to the rotate and overlook handlers, which move the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
    /**
     * setUp sets this view, and the last test replaces it with the address page's map.
     */
    private MapView mapView;
    /**
     * Holds "start <reason>" and "finish" entries in the order the listener is called.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        mapView = new MapView(ApplicationProvider.getApplicationContext());
        // An exact measure and layout give the view a real size, so the touch coordinates land
        // inside it.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1080, 1920);
        // Only the start overload that takes a reason, plus finish, add entries; the one-argument
        // start records nothing.
        mapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus status, int reason) {
                heard.add("start " + reason);
            }

            @Override
            public void onMapStatusChange(MapStatus status) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                heard.add("finish");
            }
        });
    }

    private MapStatus status() {
        return mapView.getMap().getMapStatus();
    }

    @Test
    public void aPinchZoomsTheMap() {
        float before = status().zoom;

        // the fingers spread apart from 200 to 440 pixels
        MapGestures.twoFingersMove(mapView, new float[]{440, 960}, new float[]{640, 960}, 8, new float[]{-15, 0}, new float[]{15, 0});

        assertTrue(status().zoom > before + 0.5f);
        // One gesture must give exactly one start, with the gesture reason, and one finish.
        assertEquals(List.of("start " + BaiduMap.REASON_GESTURE, "finish"), heard);
    }

    @Test
    public void aTwistRotatesTheMap() {
        // Centre 540,960, radius 150, ten steps of 4 degrees: the fingers turn 40 degrees in all
        // and spread to a radius of 160.
        MapGestures.twist(mapView, 540, 960, 150, 10, 4.0);

        // The rotation must end more than 0.5 degrees away from zero.
        assertNotEquals(0f, status().rotate, 0.5f);
    }

    @Test
    public void aTwoFingerSwipeDownTiltsTheMap() {
        // Both fingers move 30 px down per step for 10 steps, 300 px in all, and stay 200 px
        // apart.
        MapGestures.twoFingersMove(mapView, new float[]{440, 700}, new float[]{640, 700}, 10, new float[]{0, 30}, new float[]{0, 30});

        // -4 a step once the swipe is taken for an overlook
        assertTrue(String.valueOf(status().overlook), status().overlook <= -8f);
    }

    @Test
    public void aTwoFingerDragKeepsThePlaceUnderTheFingers() {
        double before = status().target.longitude;

        // a slow drag to the right pulls the map along: the centre moves west
        MapGestures.twoFingersMove(mapView, new float[]{440, 960}, new float[]{640, 960}, 8, new float[]{6, 0}, new float[]{6, 0});

        assertTrue(status().target.longitude < before);
        assertEquals(0f, status().rotate, 0f);
    }

    @Test
    public void theAddressPageMapTurnsRotationOffButStillZooms() {
        // Opens the page with the same page type the addAddress route uses.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), AddressInfoActivity.class).putExtra("PAGE_TYPE", "ADD_ADDRESS");
        AddressInfoActivity page = Robolectric.buildActivity(AddressInfoActivity.class, intent).setup().get();
        // Lets the page finish its start-up work before its map is used.
        shadowOf(Looper.getMainLooper()).idle();
        mapView = page.findViewById(R.id.map_baidu_map_view);
        // The page's map is laid out again at 1080x960, so 540,480 is its centre for the twist.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1080, 960);
        MapStatus before = status();

        MapGestures.twist(mapView, 540, 480, 150, 10, 4.0);

        assertEquals(0f, status().rotate, 0f);
        // The twist must neither rotate nor pan this map.
        assertEquals(before.target.longitude, status().target.longitude, 0.0);
        // The fingers close by 8 px each per step for 8 steps, from 200 px apart to 72, so this is
        // a pinch in.
        MapGestures.twoFingersMove(mapView, new float[]{440, 480}, new float[]{640, 480}, 8, new float[]{8, 0}, new float[]{-8, 0});
        assertTrue(status().zoom < before.zoom);
    }
}
