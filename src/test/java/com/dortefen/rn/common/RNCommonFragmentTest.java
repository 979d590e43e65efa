/*
 * Robolectric tests of RNActivity hosting RNCommonFragment. The protocol extra, a JSON string,
 * sets the title, whether the bar shows and the loading style. The stub server serves bundle 900,
 * whose text appears in the root container. The tests also follow back presses, which go through
 * JS once the fragment exists and close the activity directly before that, and check that a
 * loading dialog is dismissed when the page is destroyed.
 */
package com.dortefen.rn.common;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.rn.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.RNActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SDK's standard container (RNActivity with RNCommonFragment): title bar from the protocol, the bundle, back through JS. */
@RunWith(RobolectricTestRunner.class)
public class RNCommonFragmentTest {

    @Test
    public void standardContainerShowsTheBundleUnderItsTitle() {
        // The stub server serves bundle 900, which the protocol asks for.
        RNTestSupport.startServer();
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), RNActivity.class);
        // hideBar 0 keeps the title bar, the title comes from "title", and loadingType 2 uses the
        // in-page loading view rather than a dialog.
        intent.putExtra("protocol", "{\"bundleid\":\"900\",\"title\":\"职位详情\",\"params\":{\"hideBar\":0,\"tradeid\":\"42\"},\"config\":{\"loadingType\":2}}");
        ActivityController<RNActivity> controller = Robolectric.buildActivity(RNActivity.class, intent).setup();
        RNCommonFragment fragment = controller.get().getCurrentRNFragment();
        assertEquals("职位详情", ((TextView) fragment.getView().findViewById(R.id.rn_title)).getText().toString());
        assertTrue(RNTestSupport.visible(fragment.getView().findViewById(R.id.rn_fragment_base_title)));
        ViewGroup container = fragment.getView().findViewById(R.id.activity_rn_common_react_root_container);
        // The bundle loads asynchronously. shownText stays null until something is rendered in the
        // container.
        RNTestSupport.waitFor("bundle shown", () -> RNTestSupport.shownText(container) != null);
        assertEquals("就业通 RN 页面 · bundle 900 v1", RNTestSupport.shownText(container));
        View loading = fragment.getView().findViewById(R.id.activity_rn_common_loading);
        // Once the bundle shows, the loading view is hidden and the container visible.
        assertTrue(!RNTestSupport.visible(loading) && RNTestSupport.visible(container));
        // back goes to JS first (hardwareBackPress); JS leaves it to the activity, which closes
        controller.get().onBackPressed();
        // Closing also passes through JS, so the test waits for isFinishing rather than checking
        // it at once.
        RNTestSupport.waitFor("closed", () -> controller.get().isFinishing());

        // loading type 1 shows a dialog (kept 5 s after the load); closing the page dismisses it
        intent.putExtra("protocol", "{\"bundleid\":\"900\",\"settings\":{\"loading_type\":1,\"delay_loading\":5}}");
        ActivityController<RNActivity> dialogPage = Robolectric.buildActivity(RNActivity.class, intent).setup();
        RNTestSupport.waitFor("loading dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogPage.get().finish();
        // Finishing alone is not enough; the page is carried through pause, stop and destroy, and
        // the destroy is what the dismissal is checked after.
        dialogPage.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backBeforeTheFragmentIsAddedClosesTheContainer() {
        RNTestSupport.startServer();
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), RNActivity.class);
        intent.putExtra("protocol", "{\"bundleid\":\"900\",\"title\":\"职位详情\"}");
        // create() only: the fragment has not been added yet, so there is no JS to hand the back
        // press to.
        ActivityController<RNActivity> controller = Robolectric.buildActivity(RNActivity.class, intent).create();
        assertNull(controller.get().getCurrentRNFragment());
        // With no fragment, back finishes the activity synchronously.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
