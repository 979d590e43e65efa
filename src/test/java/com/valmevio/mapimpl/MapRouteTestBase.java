/*
 * Shared setup for the map tests. Before each test it points jiuyetong.map.data at the stub file,
 * grants fine and coarse location permissions, and builds a plain AppCompatActivity as the host.
 * After each test it clears the property. call() reaches a route's provider through the Router and
 * gives it a request bean and a callback. The callback stores the latest success map or failure
 * message in fields the tests read. A subclass can override the data path within a test, because
 * setUpHost has already run by then.
 */
package com.valmevio.mapimpl;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the map routes as the web and RN bridges do: the router gives the provider, which gets the
 * request bean and a callback; the location and search stand-ins answer from stubs/map/map-data.json.
 */
public abstract class MapRouteTestBase {
    /**
     * The path resolves against the working directory of the test run, so the tests must run from
     * the module root.
     */
    protected static final String DATA = new File("stubs/map/map-data.json").getAbsolutePath();

    protected Application app;
    protected AppCompatActivity host;
    /**
     * Only the callback in call() writes this field and failure. JUnit makes a new instance for
     * each test, so both start out null.
     */
    protected HashMap<?, ?> success;
    protected String failure;

    @Before
    public void setUpHost() {
        // The property is set before the host activity is built, so anything the host starts
        // already sees the stub data.
        System.setProperty("jiuyetong.map.data", DATA);
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void clearData() {
        System.clearProperty("jiuyetong.map.data");
    }

    protected FakeActivityDelegate call(String route, String params) {
        FakeActivityDelegate provider = Router.build(route).navigation(host);
        RequestProviderBean bean = new RequestProviderBean();
        bean.platform = "native";
        bean.callId = "call-1";
        // The params text is parsed as JSON; passing "{}" gives the provider an empty object.
        bean.params = JsonParser.parseString(params);
        HashMap<Object, Object> data = new HashMap<>();
        data.put("requestBean", bean);
        // The request bean travels under the "requestBean" key. Results come back only through
        // this callback.
        provider.onCreate(host, data, new IRequestCallBack() {
            @Override
            public void onSuccess(String callId, Object presenter, HashMap result) {
                success = result;
            }

            @Override
            public void onProgress(String callId, Object presenter, HashMap result) {
            }

            @Override
            public void onFail(String callId, String status, String message, HashMap result) {
                failure = message;
            }
        }, null);
        // Callbacks posted to the main looper run before call() returns, so success or failure is
        // already set when the test reads it.
        idle();
        return provider;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike idle(), this also advances the looper clock, so tasks posted with a delay of up to
     * millis run.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
