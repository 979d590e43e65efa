package com.valmevio.collegernimpl.kit;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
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
import static org.junit.Assert.assertTrue;

/** Job 1: /rn/main opens a bundle from the update server, caches it and shows it; a failed load shows the error view. */
@RunWith(RobolectricTestRunner.class)
public class CollegeActivityTest {

    @BeforeClass
    public static void server() {
        RNTestSupport.startServer();
    }

    @Test
    public void opensBundleFromUpdateServer() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, "900");
        ActivityController<CollegeActivity> controller = Robolectric.buildActivity(CollegeActivity.class, intent).setup();
        CollegeRNFragment fragment = controller.get().getCurrentRNFragment();
        ViewGroup container = fragment.getView().findViewById(R.id.fragment_rn_container);
        RNTestSupport.waitFor("bundle 900 shown", () -> RNTestSupport.shownText(container) != null);
        assertEquals("就业通 RN 页面 · bundle 900 v1", RNTestSupport.shownText(container));
        assertTrue(RNTestSupport.visible(container));
        File cached = new File(controller.get().getFilesDir(), "opt_rn/900/index.android.1.bundle");
        assertTrue(cached.exists());
        assertTrue(RNBundleServer.requests.stream().anyMatch(r -> r.contains("/api/base/hotupdate/rnresource") && r.contains("bundleid=900")));
    }
}
