/*
 * Opens a real activity under Robolectric, sends a share-webpage bridge call carrying a title,
 * description, url and thumb, and checks the toast text shown and the failure JSON handed back.
 */
package com.dortefen.collegeshareimp;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.jiuyetong.BridgeCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * Without WeChat on the device (the real SDK finds none here) a share tells the user and fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareWithoutWeChatTest {

    @Test
    public void shareWebpageWithoutWeChat() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The arguments go in as a raw JSON string, and the result is read back from the returned
        // BridgeCall rather than from a callback.
        BridgeCall call = BridgeCall.call(activity, "college://share/shareWebpage",
                "{\"title\":\"t\",\"description\":\"d\",\"url\":\"https://m.example/\",\"thumb\":\"x\"}");
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
        // The fail message is compared as an exact JSON string, so key order and spacing must
        // match what the share path writes.
        assertEquals("{\"code\":-1,\"message\":\"分享失败\"}", call.failMessage);
    }
}
