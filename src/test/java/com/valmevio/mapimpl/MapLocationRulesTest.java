/*
 * Tests location behaviour on the address page and through the location client. Two tests open the
 * address page in add mode and read the toast shown when no fix is made. The third test drives the
 * shared MapLocationUtils instance directly and counts the fixes its listener receives. Each test
 * writes its own JSON to a temporary file and sets the jiuyetong.map.data property to that file,
 * replacing the path the base class set before the test; the base class clears the property
 * afterwards.
 */
package com.valmevio.mapimpl;

import android.content.Intent;

import com.valmevio.mapimpl.kit.activities.AddressInfoActivity;
import com.valmevio.mapimpl.lib.MapLocationUtils;
import com.valmevio.mapimpl.lib.config.LocationConfig;
import com.valmevio.mapimpl.lib.listeners.MapLocationListener;
import com.valmevio.mapimpl.lib.model.LocationInfo;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The location rules of the address page and the location client. */
@RunWith(RobolectricTestRunner.class)
public class MapLocationRulesTest extends MapRouteTestBase {

    /**
     * Call this before opening the page or starting location, so the data is in place when they
     * start. The file is removed when the JVM exits, and the property keeps pointing at it for the
     * rest of the test.
     */
    private void useData(String json) throws Exception {
        File data = File.createTempFile("map-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("jiuyetong.map.data", data.getAbsolutePath());
    }

    /**
     * setup() runs the page through create, start and resume with PAGE_TYPE ADD_ADDRESS. idle()
     * then runs the work the page posted to the main looper while starting.
     */
    private void openAddressPage() {
        Intent intent = new Intent(app, AddressInfoActivity.class).putExtra("PAGE_TYPE", "ADD_ADDRESS");
        Robolectric.buildActivity(AddressInfoActivity.class, intent).setup();
        idle();
    }

    @Test
    public void onTheAddressPageAServerFailureAsksForASimCard() throws Exception {
        // With locType 167 in the data, the page shows the SIM card toast rather than the settings
        // one.
        useData("{\"location\": {\"locType\": 167}}");
        openAddressPage();
        // This moves the looper clock on by one second, so delayed work has run before the latest
        // toast is read.
        idleFor(1000);

        assertEquals("请插入电话卡，重新定位", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onTheAddressPageAnyOtherFailureAsksToCheckTheSettings() throws Exception {
        // With an empty object there is no location entry at all, and the page falls to the other
        // failure toast.
        useData("{}");
        openAddressPage();
        idleFor(1000);

        assertEquals("请检查定位相关配置，重新定位", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFixWithoutAnAddressIsNotReported() {
        List<LocationInfo> fixes = new ArrayList<>();
        // This is a singleton, so its config and listener stay in place until they are replaced or
        // released.
        MapLocationUtils utils = MapLocationUtils.Companion.getInstance();
        utils.configLocation(new LocationConfig(true, 0, false, "bd09ll"));
        utils.configListener(new MapLocationListener() {
            @Override
            public void onReceiveLocation(@NotNull LocationInfo locationInfo) {
                fixes.add(locationInfo);
            }

            @Override
            public void onLocationFailed(@NotNull String errorCode, @NotNull String errorInfo) {
            }
        });
        // The listener is set before start, so a fix posted during idle() has somewhere to go.
        // releaseResource() ends this run before the second config is applied.
        utils.startLocation();
        idle();
        utils.releaseResource();
        assertTrue(fixes.isEmpty());

        // Only the third config argument changes. The same list is reused across both runs, so a
        // size of 1 below means the first run added nothing and the second added exactly one fix.
        utils.configLocation(new LocationConfig(true, 0, true, "bd09ll"));
        utils.configListener(new MapLocationListener() {
            @Override
            public void onReceiveLocation(@NotNull LocationInfo locationInfo) {
                fixes.add(locationInfo);
            }

            @Override
            public void onLocationFailed(@NotNull String errorCode, @NotNull String errorInfo) {
            }
        });
        utils.startLocation();
        idle();
        utils.releaseResource();
        assertEquals(1, fixes.size());
        // The single fix carries the district from the data file.
        assertEquals("东城区", fixes.get(0).getDistrict());
    }
}
