package com.valmevio.collegernimpl.provider;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.CollegeTestActivity;
import com.valmevio.collegernimpl.kit.activities.DefaultErrorScreen;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.rn.RNBundleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the routes of collegernimpl, called as the RN page calls them (WBRCTBridgeManager, platform
 * "rn") or as a web page does (BridgeCall).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    @BeforeClass
    public static void server() {
        // Every route test here needs the bundle server, because the activity fetches bundle 900
        // from it.
        RNTestSupport.startServer();
    }

    /**
     * Wraps one message in a JSON array, the argument list of postMessage. data is inserted raw,
     * so it must already be JSON text; target and action go between quotes unescaped and must not
     * hold quotes.
     */
    private static void post(CatalystInstanceImpl js, String target, String action, String data) {
        js.callNativeModule("WBRCTBridgeManager", "postMessage",
                "[{\"target\":\"" + target + "\",\"action\":\"" + action + "\",\"data\":" + data + "}]");
    }

    @Test
    public void routesOfTheRnPart() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, "900");
        intent.putExtra(CollegeActivity.EXTRA_CONFIG_PROTOCOL, "{\"bundleId\":\"900\",\"params\":{\"jobId\":7}}");
        ActivityController<CollegeActivity> controller = Robolectric.buildActivity(CollegeActivity.class, intent).setup();
        CollegeActivity activity = controller.get();
        CollegeRNFragment fragment = activity.getCurrentRNFragment();
        android.view.ViewGroup container = fragment.getView().findViewById(R.id.fragment_rn_container);
        android.view.View loading = fragment.getView().findViewById(R.id.fragment_rn_loading);
        // The catalyst instance is taken only after the page shows text, when a current React
        // context exists.
        RNTestSupport.waitFor("page shown", () -> RNTestSupport.shownText(container) != null);
        CatalystInstanceImpl js = RNTestSupport.catalyst(RNTestSupport.rootView(container).getReactInstanceManager().getCurrentReactContext());

        // college://rn/Loading: the RN page shows and hides the native loading
        post(js, "rn", "Loading", "{\"cmd\":\"show\"}");
        RNTestSupport.waitFor("loading shown", () -> RNTestSupport.visible(loading));
        post(js, "rn", "Loading", "{\"cmd\":\"hide\"}");
        // Hiding must both remove the loading view and make the container visible again.
        RNTestSupport.waitFor("loading hidden", () -> !RNTestSupport.visible(loading) && RNTestSupport.visible(container));
        // from a web page (platform "web") the route does nothing
        BridgeCall.call(activity, "college://rn/Loading", "{\"cmd\":\"show\"}");
        // Checked at once: the web call must leave the loading view hidden.
        assertFalse(RNTestSupport.visible(loading));

        // college://rn/loadRNContainer: the container loads its engine again (a new update check)
        long checks = RNBundleServer.requests.stream().filter(r -> r.contains("bundleid=900")).count();
        // The count taken before the post is the baseline, e.g. one check at startup makes it 1
        // and the wait ends once a second request for bundleid=900 arrives.
        post(js, "rn", "loadRNContainer", "{}");
        RNTestSupport.waitFor("second update check", () -> RNBundleServer.requests.stream().filter(r -> r.contains("bundleid=900")).count() > checks);

        // college://rn/getProtocol: the page's jump protocol, whole numbers kept whole
        BridgeCall protocol = BridgeCall.call(activity, "college://rn/getProtocol", "{}");
        assertEquals("900", protocol.success.get("bundleId"));
        // The boxed Integer 7 only equals the map value if the number came back as an integer, not
        // as a double 7.0.
        assertEquals(7, ((java.util.Map<?, ?>) protocol.success.get("params")).get("jobId"));
        assertEquals("call-1", protocol.finishedId);

        // college://rn/clearAllCookie
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "PPU=abc");
        BridgeCall cookies = BridgeCall.call(activity, "college://rn/clearAllCookie", "{}");
        assertEquals(0, cookies.success.get("code"));
        // CookieManager returns null when no cookie is left for the URL.
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));

        // college://rn/Dialog: a confirm dialog; its confirm button answers code 0
        BridgeCall dialog = BridgeCall.call(activity, "college://rn/Dialog",
                "{\"cmd\":\"show\",\"type\":7,\"title\":\"删除简历\",\"content\":\"确定删除吗？\"}");
        SweetAlertDialog shown = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("删除简历", ((TextView) shown.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        ((Button) shown.findViewById(cn.pedant.SweetAlert.R.id.confirm_button)).performClick();
        // The answer only comes when the confirm button is clicked, so it is polled for.
        RNTestSupport.waitFor("dialog answer", () -> dialog.success != null);
        assertEquals(0, dialog.success.get("code"));

        // college://core/RN: no answer of its own
        BridgeCall core = BridgeCall.call(activity, "college://core/RN", "{}");
        // The route resolves to a provider but records neither a success nor a failure.
        assertNotNull(core.provider);
        assertNull(core.success);
        assertNull(core.failMessage);

        // college://rn/ReactContainer: opens the RN container of the protocol's bundle
        BridgeCall open = BridgeCall.call(activity, "college://rn/ReactContainer", "{\"bundleId\":\"901\",\"control\":{\"launchMode\":\"clearTop\"}}");
        assertEquals("call-1", open.successId);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollegeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("901", started.getStringExtra(CollegeActivity.EXTRA_BUNDLE_ID));
        // The clearTop launch mode from the protocol must show up as the CLEAR_TOP bit on the
        // started intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(RNDebugSwitcher.getInstance().isDebug());
        // with a debug address: the address is kept for the packager and the test container opens
        BridgeCall debug = BridgeCall.call(activity, "college://rn/ReactContainer", "{\"bundleId\":\"901\",\"ipAddress\":\"192.168.1.5\"}");
        assertEquals("call-1", debug.successId);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollegeTestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("900", started.getStringExtra(CollegeActivity.EXTRA_BUNDLE_ID));
        // An ipAddress in the protocol is stored with the bundle server's port, as on the debug
        // pages.
        assertEquals("192.168.1.5:" + java.net.URI.create(RNBundleServer.url).getPort(),
                com.dortefen.rn.debug.WubaRNDebugSupport.getInstance().getServerIP(activity));
        // no bundle id in the protocol (nor stored): the default bundle 900, debugging off again
        BridgeCall fallback = BridgeCall.call(activity, "college://rn/ReactContainer", "{}");
        assertEquals("call-1", fallback.successId);
        assertEquals("900", shadowOf(activity).getNextStartedActivity().getStringExtra(CollegeActivity.EXTRA_BUNDLE_ID));
        // A plain open after the debug one leaves the switcher off again.
        assertFalse(RNDebugSwitcher.getInstance().isDebug());
        // a protocol that is not a jump protocol: the caller is told it failed
        assertNotNull(BridgeCall.call(activity, "college://rn/ReactContainer", "\"900\"").failMessage);

        // college://app/handleException: a crash is reported to the caller and the error screen opens
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The route is called before the crash so that the crash can be reported back to this
        // call.
        BridgeCall crash = BridgeCall.call(activity, "college://app/handleException", "{}");
        SecurityManager security = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException, so
        // the handler's exit lands in the catch below instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The installed default handler is invoked directly with a made-up exception, on the
            // current thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("崩溃了"));
        } catch (SecurityException expected) {
            // the handler ends the process after opening the error screen
        } finally {
            // Both the security manager and the default handler are restored in finally, so later
            // tests run with the JVM's normal behaviour.
            System.setSecurityManager(security);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(0, crash.success.get("code"));
        assertTrue(((String) crash.success.get("message")).contains("java.lang.IllegalStateException: 崩溃了"));
        // The error screen is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent errorScreen = shadowOf(RNTestSupport.application()).getNextStartedActivity();
        assertEquals(DefaultErrorScreen.class.getName(), errorScreen.getComponent().getClassName());
    }
}
