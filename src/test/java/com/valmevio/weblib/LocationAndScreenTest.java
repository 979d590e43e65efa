/*
 * Each test opens a WebActivity page in openPage and destroys it in close, then posts location or
 * system routes to it and checks the answer sent to the page, any activity the page started or
 * permission it requested, and the window's attributes. locationSwitchedOn sets both the GPS and
 * the network provider through the LocationManager shadow. The location-page tests pass through
 * three paths: location already on, location off with permission already granted, and location off
 * with a permission request whose result decides the answer. The screen tests check that only the
 * value "1" changes the window, and that leaving the page clears keep-screen-on.
 */
package com.valmevio.weblib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.valmevio.weblib.delegate.impl.LocationSettingPlugin;
import com.valmevio.weblib.ui.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: college://location/openSystemLocationPage, college://location/getAuthorityState, college://system/screenSetting. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndScreenTest {

    private ActivityController<WebActivity> controller;
    private WebActivity page;

    @Before
    public void openPage() {
        controller = WebPages.open("http://127.0.0.1/index.html", "首页");
        page = controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Sets both providers to the same state, so either one the plugin checks reports the intended
     * switch.
     */
    private void locationSwitchedOn(boolean on) {
        LocationManager lm = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void authorityStateTellsWhetherLocationIsOn() throws Exception {
        locationSwitchedOn(true);
        WebPages.post(page, "location", "getAuthorityState", "{}", "l_1");
        // isOpen comes back as the string "1" or "0".
        assertEquals("1", WebPages.lastAnswerData(page).get("isOpen").getAsString());

        locationSwitchedOn(false);
        WebPages.post(page, "location", "getAuthorityState", "{}", "l_2");
        // The id check makes sure this answer belongs to the second call and not the first.
        assertEquals("l_2", WebPages.lastAnswer(page)[0]);
        assertEquals("0", WebPages.lastAnswerData(page).get("isOpen").getAsString());
    }

    @Test
    public void locationPageAnswersAtOnceWhenLocationIsOn() throws Exception {
        locationSwitchedOn(true);

        WebPages.post(page, "location", "openSystemLocationPage", "{}", "s_1");

        assertEquals("1", WebPages.lastAnswerData(page).get("result").getAsString());
        // With location on, the page answers at once and starts no settings activity.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void locationPageOpensSystemSettingsWhenPermitted() throws Exception {
        locationSwitchedOn(false);
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application so the plugin has the permission and does not ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        WebPages.post(page, "location", "openSystemLocationPage", "{}", "s_2");

        // Settings are started for a result, with the plugin's PRIVATE_CODE as request code.
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.intent.getAction());
        assertEquals(LocationSettingPlugin.PRIVATE_CODE, settings.requestCode);
        // The answer "1" is already sent when the settings page starts, without waiting for its
        // result.
        assertEquals("1", WebPages.lastAnswerData(page).get("result").getAsString());
    }

    @Test
    public void locationPageAsksForPermissionAndAnswersTheUsersChoice() throws Exception {
        locationSwitchedOn(false);
        String before = WebPages.lastScript(page);

        WebPages.post(page, "location", "openSystemLocationPage", "{}", "s_3");

        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // Without the permission the plugin asks for the LOCATIONGPS set under request code
        // BAIDU_READ_PHONE_STATE.
        assertEquals(LocationSettingPlugin.BAIDU_READ_PHONE_STATE, request.requestCode);
        assertArrayEquals(LocationSettingPlugin.LOCATIONGPS, request.requestedPermissions);
        // The call stays pending: no script reaches the page until the permission result arrives.
        assertEquals("no answer before the user chose", before, WebPages.lastScript(page));

        int denied = PackageManager.PERMISSION_DENIED;
        // All three results denied makes the answer "0".
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{denied, denied, denied});
        WebPages.idle();

        assertEquals("s_3", WebPages.lastAnswer(page)[0]);
        assertEquals("0", WebPages.lastAnswerData(page).get("result").getAsString());
    }

    @Test
    public void grantedLocationPermissionAnswersOne() throws Exception {
        locationSwitchedOn(false);
        WebPages.post(page, "location", "openSystemLocationPage", "{}", "s_4");
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();

        int granted = PackageManager.PERMISSION_GRANTED;
        // Two granted and one denied still answers "1", so a partial grant is enough.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted, PackageManager.PERMISSION_DENIED});
        WebPages.idle();

        assertEquals("s_4", WebPages.lastAnswer(page)[0]);
        assertEquals("1", WebPages.lastAnswerData(page).get("result").getAsString());
    }

    @Test
    public void screenSettingKeepsScreenOnAndBrightens() throws Exception {
        // Both values are the string "1": keepScreenOn adds FLAG_KEEP_SCREEN_ON and highlight sets
        // brightness to 1f, the maximum.
        WebPages.post(page, "system", "screenSetting", "{\"keepScreenOn\":\"1\",\"highlight\":\"1\"}", "w_1");

        WindowManager.LayoutParams attrs = page.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1f, attrs.screenBrightness, 0.001f);
        assertEquals("1", WebPages.lastAnswerData(page).get("result").getAsString());
    }

    @Test
    public void screenSettingChangesNothingUnlessAskedWithOne() throws Exception {
        // "true" is not "1", so the flag stays off, yet the route still answers result "1".
        WebPages.post(page, "system", "screenSetting", "{\"keepScreenOn\":\"true\",\"highlight\":\"0\"}", "w_2");

        WindowManager.LayoutParams attrs = page.getWindow().getAttributes();
        assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("w_2", WebPages.lastAnswer(page)[0]);
        assertEquals("1", WebPages.lastAnswerData(page).get("result").getAsString());
    }

    @Test
    public void leavingThePageClearsKeepScreenOn() throws Exception {
        WebPages.post(page, "system", "screenSetting", "{\"keepScreenOn\":\"1\"}", "w_3");

        controller.pause().stop().destroy();
        // Nulled so close does not try to destroy the page a second time.
        controller = null;

        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
