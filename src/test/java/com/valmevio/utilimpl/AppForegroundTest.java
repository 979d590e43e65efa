package com.valmevio.utilimpl;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.jiuyetong.BridgeCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * Job 3: college://app/isForeground follows the app's started activities (a class of its own:
 * the count lives as long as the process).
 */
@RunWith(RobolectricTestRunner.class)
public class AppForegroundTest {

    @Test
    public void foregroundWhileAnActivityIsStarted() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        assertEquals(true, BridgeCall.call(controller.get(), "college://app/isForeground", null).success.get("isForeground"));
        controller.pause().stop();
        assertEquals(false, BridgeCall.call(controller.get(), "college://app/isForeground", null).success.get("isForeground"));
    }
}
