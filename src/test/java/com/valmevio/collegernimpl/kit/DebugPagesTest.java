/*
 * Drives the debug screens in one ordered run. The two-tab debug activity opens the release
 * container with a typed bundle id, or saves a packager address and opens the test container. That
 * container runs in debug mode and loads its bundle from the local bundle server, and the helper
 * activity reloads it. The IP config activity stores an address and turns debug mode off when
 * left. The debug switcher and the stored server address are shared across the steps, so each step
 * relies on what the one before left behind.
 */
package com.valmevio.collegernimpl.kit;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.dortefen.rn.debug.DevHelperActivity;
import com.dortefen.rn.debug.DevHelperService;
import com.dortefen.rn.debug.WubaRNDebugSupport;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.facebook.react.ReactInstanceManager;
import com.google.android.material.tabs.TabLayout;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.CollegeDebugActivity;
import com.valmevio.collegernimpl.kit.activities.CollegeTestActivity;
import com.valmevio.collegernimpl.kit.activities.RNTestIPConfigActivity;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;
import com.valmevio.collegernimpl.kit.fragments.RNLocalDebugPage;
import com.valmevio.collegernimpl.kit.fragments.RNReleaseDebugPage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.rn.RNBundleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the debug pages. /rn/debug opens a release or a packager page; /rn/test loads the bundle
 * from the packager (the stand-in); RNTestIPConfigActivity keeps the packager address; DevHelperActivity
 * reloads the page.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPagesTest {

    @BeforeClass
    public static void server() {
        // Runs once for the class; RNBundleServer.url and its request log, read later, only exist
        // once this server is up.
        RNTestSupport.startServer();
    }

    /**
     * Scans the fragments attached at this moment and returns the first of the asked type. Pager
     * pages are only attached after the main looper has run, so callers idle first; with no match
     * it throws an AssertionError that names the missing class.
     */
    private static <T extends Fragment> T page(CollegeDebugActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void debugPagesOpenReleaseAndPackagerPages() {
        Application app = ApplicationProvider.getApplicationContext();
        // /rn/debug: two tabs, the release page first
        CollegeDebugActivity debug = Robolectric.buildActivity(CollegeDebugActivity.class).setup().get();
        // Lets the pager bind its first page so the release page fragment exists before lookup.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = debug.findViewById(R.id.rn_vp_debug_page);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(2, ((TabLayout) debug.findViewById(R.id.rn_tl_debug)).getTabCount());
        RNReleaseDebugPage release = page(debug, RNReleaseDebugPage.class);
        ((EditText) release.getView().findViewById(R.id.rn_et_bundle_id)).setText("901");
        release.getView().findViewById(R.id.rn_tv_jump_release_page).performClick();
        // Robolectric records a started activity instead of launching it; this pops the intent the
        // click produced.
        Intent opened = shadowOf(debug).getNextStartedActivity();
        assertEquals(CollegeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("901", opened.getStringExtra(CollegeActivity.EXTRA_BUNDLE_ID));
        assertTrue(opened.getStringExtra(CollegeActivity.EXTRA_CONFIG_PROTOCOL).contains("\"isFullScreen\":true"));

        // the local page opens the test container on the packager at the address entered
        pager.setCurrentItem(1, false);
        // The jump is made without smooth scrolling, and idling attaches the second page's
        // fragment so the lookup below can find it.
        shadowOf(Looper.getMainLooper()).idle();
        RNLocalDebugPage local = page(debug, RNLocalDebugPage.class);
        ((EditText) local.getView().findViewById(R.id.rn_et_ip_address)).setText("127.0.0.1");
        local.getView().findViewById(R.id.rn_tv_jump_debug_page).performClick();
        Intent test = shadowOf(debug).getNextStartedActivity();
        assertEquals(CollegeTestActivity.class.getName(), test.getComponent().getClassName());
        String packager = "127.0.0.1:" + java.net.URI.create(RNBundleServer.url).getPort();
        assertEquals(packager, WubaRNDebugSupport.getInstance().getServerIP(app));

        // /rn/test: debug mode, the bundle comes from the packager
        ActivityController<CollegeTestActivity> controller = Robolectric.buildActivity(CollegeTestActivity.class, test).setup();
        // Setting up the test container switches the shared debug switcher on, and it stays on
        // until the config page is left at the end.
        assertTrue(RNDebugSwitcher.getInstance().isDebug());
        CollegeRNFragment fragment = controller.get().getCurrentRNFragment();
        ViewGroup container = fragment.getView().findViewById(R.id.fragment_rn_container);
        // Polls until the root view shows the packager bundle's text; the request check pins the
        // dev and minify query values the bundle was fetched with.
        RNTestSupport.waitFor("packager page", () -> "调试页面 (packager)".equals(RNTestSupport.shownText(container)));
        assertTrue(RNBundleServer.requests.contains("GET /index.bundle?platform=android&dev=true&minify=false"));
        boolean helperStarted = false;
        // Drains every queued service start, and OR-ing the match means its position in the queue
        // does not matter.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            helperStarted |= DevHelperService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue("the debug helper's notification service runs", helperStarted);

        // DevHelperActivity: reload, the packager's new bundle shows
        RNBundleServer.setDevBundle("register Wuba 调试页面 (重新加载)\n");
        // The new dev bundle is set first so that the reload started by this activity fetches the
        // new content.
        Robolectric.buildActivity(DevHelperActivity.class).setup();
        RNTestSupport.waitFor("reloaded", () -> "调试页面 (重新加载)".equals(RNTestSupport.shownText(container)));
        // The instance manager is captured while the page is alive so its context can still be
        // checked after the activity is destroyed.
        ReactInstanceManager packagerBridge = RNTestSupport.rootView(container).getReactInstanceManager();
        controller.pause().stop().destroy();
        assertNull("the debug page's bridge goes with the page", packagerBridge.getCurrentReactContext());

        // RNTestIPConfigActivity: keeps the address entered and opens the test container with the protocol
        ActivityController<RNTestIPConfigActivity> config = Robolectric.buildActivity(RNTestIPConfigActivity.class,
                RNTestIPConfigActivity.createIntent(app, "{\"bundleId\":\"900\"}")).setup();
        EditText ip = config.get().findViewById(R.id.activity_rn_test_config_ip_et);
        ip.setText("10.1.2.3");
        // This button saves the typed host with the server port before opening the test container
        // with the protocol given to createIntent.
        config.get().findViewById(R.id.rn_college_debug_page).performClick();
        assertEquals("10.1.2.3:" + java.net.URI.create(RNBundleServer.url).getPort(), WubaRNDebugSupport.getInstance().getServerIP(app));
        Intent custom = shadowOf(config.get()).getNextStartedActivity();
        assertEquals(CollegeTestActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("{\"bundleId\":\"900\"}", custom.getStringExtra(CollegeActivity.EXTRA_PROTOCOL));
        // an empty address keeps the old one
        ip.setText("");
        config.get().findViewById(R.id.rn_main_debug_page).performClick();
        assertEquals("10.1.2.3:" + java.net.URI.create(RNBundleServer.url).getPort(), WubaRNDebugSupport.getInstance().getServerIP(app));
        // leaving the page turns debug mode off
        config.get().finish();
        config.pause();
        assertFalse(RNDebugSwitcher.getInstance().isDebug());
    }
}
