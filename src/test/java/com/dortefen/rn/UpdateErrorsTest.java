/*
 * Robolectric test of the update's failure path. The stub bundle server publishes bundle 930 and
 * then tampers with its zip. Opening CollegeActivity for that bundle must post a report marked as
 * an MD5 check failure, must not leave an extracted bundle file under opt_rn/930, and must keep
 * the RN container hidden.
 */
package com.dortefen.rn;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.rn.RNBundleServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Error paths of the update: a zip that fails its MD5 check is not used and is reported to the collector. */
@RunWith(RobolectricTestRunner.class)
public class UpdateErrorsTest {

    @BeforeClass
    public static void server() {
        // The stub server must be running before publish and tamper register bundle 930 on it.
        RNTestSupport.startServer();
        RNBundleServer.publish("930", 1, "register 930 不该显示\n", null);
        // tamper makes the served zip differ from the published one, so its MD5 check fails.
        RNBundleServer.tamper("930");
    }

    @Test
    public void tamperedZipIsNotUsedAndIsReported() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, "930");
        // setup() opens the page and starts the update for bundle 930.
        ActivityController<CollegeActivity> controller = Robolectric.buildActivity(CollegeActivity.class, intent).setup();
        // Reports are posted asynchronously, so the test waits for one holding the MD5-failure
        // marker. Null entries are skipped.
        RNTestSupport.waitFor("md5 report", () -> RNBundleServer.reports.stream().anyMatch(r -> r != null && r.contains("md5校验失败")));
        String report = RNBundleServer.reports.stream().filter(r -> r.contains("md5校验失败")).findFirst().get();
        // The report must carry the bundle id as the number 930 and the platform "RN". The report
        // text is the failure message if it does not.
        assertTrue(report, report.contains("\"bundleid\":930") && report.contains("\"platform\":\"RN\""));
        File dir = new File(controller.get().getFilesDir(), "opt_rn/930");
        // The failed zip is not extracted into the bundle's directory.
        assertFalse(new File(dir, "index.android.1.bundle").exists());
        View container = controller.get().getCurrentRNFragment().getView().findViewById(R.id.fragment_rn_container);
        // No bundle loaded, so the RN container stays hidden.
        assertFalse(RNTestSupport.visible(container));
    }
}
