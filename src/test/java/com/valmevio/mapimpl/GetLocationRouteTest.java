package com.valmevio.mapimpl;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.fragment.app.Fragment;

import com.valmevio.mapimpl.kit.fragments.LocationServiceTipDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: college://map/getLocation. */
@RunWith(RobolectricTestRunner.class)
public class GetLocationRouteTest extends MapRouteTestBase {

    @Test
    public void returnsTheCurrentLocationFromTheLocationService() {
        call("college://map/getLocation", "{}");

        assertNull(failure);
        // The coordinates are compared as Doubles from the success map, to within 1e-9.
        assertEquals(39.915119, (Double) success.get("latitude"), 1e-9);
        assertEquals(116.403963, (Double) success.get("longitude"), 1e-9);
        assertEquals("北京市", success.get("city"));
        // the address joins city, district, town and street
        assertEquals("北京市东城区东华门街道东长安街", success.get("address"));
    }

    @Test
    public void withLocationOffShowsTheTipDialogAndFails() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager reports location services as turned off.
        shadowOf(locationManager).setLocationEnabled(false);

        call("college://map/getLocation", "{}");

        Fragment tip = host.getSupportFragmentManager().findFragmentByTag(LocationServiceTipDialogFragment.class.getSimpleName());
        assertTrue(tip instanceof LocationServiceTipDialogFragment);
        assertTrue(failure.contains("位置服务未开启"));
        assertNull(success);
    }

    @Test
    public void offlineFailsWithoutAskingForLocation() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the route.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        call("college://map/getLocation", "{}");

        // The message is checked with contains, so other text around it in the failure is allowed.
        assertTrue(failure.contains("请检测网络连接"));
        assertNull(host.getSupportFragmentManager().findFragmentByTag(LocationServiceTipDialogFragment.class.getSimpleName()));
    }

    @Test
    public void aFailedFixIsReportedWithItsCodeFromTheSecondResult() throws Exception {
        // A temporary JSON file, deleted when the JVM exits, holds a location result with locType
        // 167 and its description. The system property below points the map data at this file.
        File data = File.createTempFile("map-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), "{\"location\": {\"locType\": 167, \"locTypeDescription\": \"server error\"}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("jiuyetong.map.data", data.getAbsolutePath());

        call("college://map/getLocation", "{}");
        // the first result is never taken as a failure; the next fix comes a scan span later
        assertNull(failure);
        idleFor(1000);

        // The code appears inside the failure text as the JSON field "code":167, next to the
        // description from the file.
        assertTrue(failure, failure.contains("\"code\":167"));
        assertTrue(failure.contains("server error"));
    }
}
