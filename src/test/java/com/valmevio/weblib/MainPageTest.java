/*
 * Starts a local page server before each test and publishes its address in a system property, then
 * accepts LauncherActivity's privacy dialog and starts the intent it launches. The WebActivity
 * that intent builds must load that same address with its toolbar, action bar and title bar
 * showing, and no close button. After each test the property is cleared and the server stopped.
 */
package com.valmevio.weblib;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.dortefen.jiuyetong.LauncherActivity;
import com.valmevio.weblib.ui.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.web.WebPageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: after the privacy dialog's agree, the main page opens in WebActivity with its title bar. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    private String mainPage;

    @Before
    public void startPageServer() throws Exception {
        // start returns the address the server serves; the test expects the main page to load
        // exactly this address.
        mainPage = WebPageServer.start();
        System.setProperty(WebPageServer.PROPERTY, mainPage);
    }

    @After
    public void stopPageServer() {
        // Cleared before the server stops, so no later test reads an address that no longer
        // answers.
        System.clearProperty(WebPageServer.PROPERTY);
        WebPageServer.stop();
    }

    @Test
    public void agreeOpensTheMainPageWithItsTitleBar() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Setting up the launcher shows the privacy dialog, so the latest dialog is that one.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();

        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // Runs the work queued by the agree click before looking for the started activity.
        WebPages.idle();

        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull("agree opened nothing", started);
        // The captured intent is started for real so the page it builds can be inspected.
        ActivityController<WebActivity> controller = WebPages.start(started);
        WebActivity page = controller.get();
        assertEquals(mainPage, shadowOf(page.mWebView).getLastLoadedUrl());
        assertSame(page.toolbar, page.findViewById(com.dortefen.mobile.plugin.weblib.R.id.toolbar));
        assertTrue(page.getSupportActionBar().isShowing());
        assertTrue(page.mTitleBarLayout.isShown());
        // HomeNavigation opens the main page with needClose=false
        assertEquals(View.GONE, page.mCloseIB.getVisibility());
        controller.pause().stop().destroy();
    }
}
