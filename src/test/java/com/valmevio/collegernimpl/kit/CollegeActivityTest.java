package com.valmevio.collegernimpl.kit;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.rn.debug.WubaRNDebugSupport;
import com.dortefen.rn.debug.WubaRNExceptionDetialActivity;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.DefaultErrorScreen;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.rn.RNBundleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: /rn/main opens a bundle: the update check against the stand-in, download, unzip, cache,
 * shown in the root view; a failed load shows the error view, and the error screens open.
 */
@RunWith(RobolectricTestRunner.class)
public class CollegeActivityTest {

    @BeforeClass
    public static void server() {
        RNTestSupport.startServer();
    }

    private static ActivityController<CollegeActivity> open(String bundleId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, bundleId);
        return Robolectric.buildActivity(CollegeActivity.class, intent).setup();
    }

    private static ViewGroup container(CollegeActivity activity) {
        return activity.getCurrentRNFragment().getView().findViewById(R.id.fragment_rn_container);
    }

    /** One app run (the RN engine and its caches are process-wide): a good bundle, a failing one, a missing one. */
    @Test
    public void opensBundlesFromUpdateServerAndShowsErrorsOnFailedLoads() {
        ActivityController<CollegeActivity> controller = open("900");
        ViewGroup container = container(controller.get());
        RNTestSupport.waitFor("bundle 900 shown", () -> RNTestSupport.shownText(container) != null);
        assertEquals("就业通 RN 页面 · bundle 900 v1", RNTestSupport.shownText(container));
        // the bundle's native view (view manager WBErrorView of ValmeVioReactPackage) is in the root view
        assertTrue(RNTestSupport.rootView(container).getChildAt(1) instanceof ImageView);
        assertTrue(RNTestSupport.visible(container));
        File dir = new File(controller.get().getFilesDir(), "opt_rn/900");
        assertTrue(new File(dir, "index.android.1.bundle").exists());
        assertEquals("the downloaded zip is removed once unpacked", 0,
                dir.listFiles((d, name) -> name.endsWith(".zip") && !name.equals("buz.zip")).length);
        assertTrue(RNBundleServer.requests.stream().anyMatch(r -> r.contains("/api/base/hotupdate/rnresource") && r.contains("bundleid=900") && r.contains("ver=0")));
        assertTrue(RNBundleServer.requests.stream().anyMatch(r -> r.startsWith("GET /bundles/")));
        controller.pause().stop().destroy();

        // a bundle whose script throws: the error view; once fixed on the server, a tap on it loads the new version
        RNBundleServer.publish("901", 1, "throw 页面脚本出错\nregister 901 never shown\n", null);
        controller = open("901");
        CollegeRNFragment fragment = controller.get().getCurrentRNFragment();
        View error = fragment.getView().findViewById(R.id.fragment_rn_error_view);
        RNTestSupport.waitFor("error view", () -> RNTestSupport.visible(error));
        ViewGroup failed = container(controller.get());
        assertFalse(RNTestSupport.visible(failed));
        assertTrue("back closes the page after an error", fragment.isBackBtnEnable());
        RNBundleServer.publish("901", 2, "register 901 修好了 v${__WB_MAIN_BUNDLE_VER__}\n", null);
        error.performClick();
        RNTestSupport.waitFor("fixed bundle shown", () -> "修好了 v2".equals(RNTestSupport.shownText(failed)));
        assertTrue(RNTestSupport.visible(failed));
        assertFalse(RNTestSupport.visible(error));
        assertTrue(new File(controller.get().getFilesDir(), "opt_rn/901/index.android.2.bundle").exists());
        assertFalse("the old version is replaced", new File(controller.get().getFilesDir(), "opt_rn/901/index.android.1.bundle").exists());
        controller.pause().stop().destroy();

        // a bundle the server does not have (ver 0, no url): nothing is downloaded, the page keeps loading
        controller = open("404");
        View loading = controller.get().getCurrentRNFragment().getView().findViewById(R.id.fragment_rn_loading);
        RNTestSupport.waitFor("update check", () -> RNBundleServer.requests.stream().anyMatch(r -> r.contains("bundleid=404")));
        RNTestSupport.waitFor("loading view", () -> RNTestSupport.visible(loading));
        controller.pause().stop().destroy();

        // the update server is down: the check fails, the error view
        RNBundleServer.stop();
        controller = open("902");
        View down = controller.get().getCurrentRNFragment().getView().findViewById(R.id.fragment_rn_error_view);
        RNTestSupport.waitFor("error view", () -> RNTestSupport.visible(down));
        controller.pause().stop().destroy();

        // a config protocol with an unknown status bar colour: the default white
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, "900");
        intent.putExtra(CollegeActivity.EXTRA_CONFIG_PROTOCOL, "{\"bundleId\":\"900\",\"setting\":{\"statusBarColor\":\"#12\"}}");
        controller = Robolectric.buildActivity(CollegeActivity.class, intent).setup();
        assertEquals(Color.WHITE, controller.get().getWindow().getStatusBarColor());
        controller.pause().stop().destroy();

        // neither bundle id nor protocol: the page closes
        controller = Robolectric.buildActivity(CollegeActivity.class).setup();
        assertTrue(controller.get().isFinishing());
    }
}
