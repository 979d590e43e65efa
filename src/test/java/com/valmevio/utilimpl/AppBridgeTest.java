package com.valmevio.utilimpl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.jiuyetong.BridgeCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the app bridge routes, called as a web page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void privacyFlags() {
        // Flags come back as the strings "true" and "false", not booleans, so the comparison is
        // against text.
        assertEquals("false", BridgeCall.call(activity, "college://app/isPrivacyAgreed", null).success.get("isAgreed"));
        BridgeCall agree = BridgeCall.call(activity, "college://app/agreePrivacy", null);
        // The agree route answers through the success callback, and BridgeCall records the id it
        // was given, here "call-1".
        assertEquals("call-1", agree.successId);
        assertEquals("true", BridgeCall.call(activity, "college://app/isPrivacyAgreed", null).success.get("isAgreed"));

        assertEquals("false", BridgeCall.call(activity, "college://login/isCheckedPrivacy", null).success.get("isChecked"));
        // setPrivacyChecked takes a bare "true" or "false" as its argument rather than a JSON
        // object.
        BridgeCall.call(activity, "college://login/setPrivacyChecked", "true");
        assertEquals("true", BridgeCall.call(activity, "college://login/isCheckedPrivacy", null).success.get("isChecked"));
        BridgeCall.call(activity, "college://login/setPrivacyChecked", "false");
        assertEquals("false", BridgeCall.call(activity, "college://login/isCheckedPrivacy", null).success.get("isChecked"));
    }

    @Test
    public void systemInfoAndCanIUse() {
        HashMap<?, ?> info = BridgeCall.call(activity, "college://app/getSystemInfo", null).success;
        assertEquals("Android", info.get("platform"));
        assertEquals("com.dortefen.crm", info.get("bundleID"));
        assertEquals("1.0", info.get("appVersion"));

        // canIUse answers with the string "0" for a known route, while the cookie routes below
        // answer with the integer 0.
        assertEquals("0", BridgeCall.call(activity, "college://app/canIUse", "{\"url\":\"college://storage/getValue\"}").success.get("code"));
        BridgeCall missing = BridgeCall.call(activity, "college://app/canIUse", "{\"url\":\"college://app/notThere\"}");
        // An unknown route, and a call with no argument at all, both fail with a message carrying
        // -10001.
        assertTrue(missing.failMessage.contains("-10001"));
        assertTrue(BridgeCall.call(activity, "college://app/canIUse", null).failMessage.contains("-10001"));
    }

    @Test
    public void cookies() {
        BridgeCall set = BridgeCall.call(activity, "college://app/setCookie",
                "{\"url\":\"https://m.campus-app.example/home\",\"key\":\"sid\",\"value\":\"abc\",\"domain\":\".campus-app.example\",\"path\":\"/\"}");
        assertEquals(0, set.success.get("code"));
        assertTrue(CookieManager.getInstance().getCookie("https://m.campus-app.example/home").contains("sid=abc"));

        // Passing empty key and value asks for every cookie of the url; the answer's "cookie" map
        // is keyed by cookie name, and each entry is a map holding that cookie's "value".
        HashMap<?, ?> cookie = (HashMap<?, ?>) ((HashMap<?, ?>) BridgeCall.call(activity, "college://app/getCookie",
                "{\"url\":\"https://m.campus-app.example/home\",\"key\":\"\",\"value\":\"\"}").success.get("cookie")).get("sid");
        assertEquals("abc", cookie.get("value"));

        // a domain that does not fit the url's host is refused
        assertTrue(BridgeCall.call(activity, "college://app/setCookie",
                "{\"url\":\"https://m.campus-app.example/\",\"key\":\"x\",\"value\":\"1\",\"domain\":\"other.example\"}").failMessage.contains("set coolie failure"));

        // clearCookie removes all cookies, so getCookie for the same url afterwards returns null.
        assertEquals(0, BridgeCall.call(activity, "college://app/clearCookie", null).success.get("code"));
        assertNull(CookieManager.getInstance().getCookie("https://m.campus-app.example/home"));
    }

    @Test
    public void browserOpensTheUrl() {
        BridgeCall.call(activity, "college://wb_college/browser", "{\"url\":\"https://www.example.org/page\"}");
        // The browser route hands the url to the system through an ACTION_VIEW intent, which the
        // shadow records instead of launching.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.example.org/page"), started.getData());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitEndsTheProcess() {
        // Kept so it can be restored in finally; otherwise the catching manager would stay
        // installed for later tests.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission check means installing this manager blocks nothing
            // but exit.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM ends and carries the status out
                // to the catch block.
                throw new ExitCalled(status);
            }
        });
        try {
            BridgeCall.call(activity, "college://app/exit", null);
            // Reached only if the exit route returned without calling System.exit.
            fail("exit did not end the process");
        } catch (ExitCalled e) {
            assertEquals(0, e.status);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * A SecurityException subclass, so checkExit may throw it; it keeps the exit status so the
     * test can check it was 0.
     */
    private static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }
}
