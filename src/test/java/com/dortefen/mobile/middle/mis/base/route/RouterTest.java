/*
 * Robolectric tests drive the router through Router.build(...) against a real AppCompatActivity.
 * They check that provider lookups match only the whole URI, that global interceptors run in key
 * order and stop only the requests they match, and that activity routes pass query parameters as
 * intent extras. Every RouteCallback report is kept as "STATUS uri" in one shared list. waitFor
 * polls that list because page starts complete on the router's pool and are posted to the main
 * thread. The tests write into the static Warehouse tables and _Router.interceptService, and
 * nothing here resets those between tests.
 */
package com.dortefen.mobile.middle.mis.base.route;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.valmevio.datastorageimpl.providers.GetStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The router's rules: the tables the start loads, matching, interceptors, activity routes. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private Activity activity;
    private final List<String> responses = Collections.synchronizedList(new ArrayList<String>());
    private final RouteCallback callback = new RouteCallback() {
        @Override
        public void callback(RouteStatus status, Uri uri, String message) {
            // The message is dropped, so assertions can compare only the status and the URI.
            responses.add(status + " " + uri);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities and shadowOf can report the next started intent.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void providersMatchTheWholeUriOnly() {
        // the start scanned com.dortefen.mis.router.apt for the tables
        assertEquals(GetStorageProvider.class, Warehouse.providerTable.get("college://storage/getValue"));
        // The provider table maps the URI to a class, and navigation returns an instance of it.
        Object first = Router.build("college://storage/getValue").navigation(activity);
        Object second = Router.build("college://storage/getValue").navigation(activity);
        assertTrue(first instanceof GetStorageProvider);
        // Two navigations give two different objects, so a new provider is built on each call
        // rather than cached.
        assertNotSame(first, second);

        assertNull(Router.build("college://storage/getValue/").callback(callback).navigation(activity));
        // A query string also breaks the match. Parameters are not stripped before the provider
        // lookup.
        assertNull(Router.build("college://storage/getValue?key=a").callback(callback).navigation(activity));
        assertNull(Router.build("college://nothing/here").callback(callback).navigation(activity));
        // (the interceptors still run, and report SUCCED, before the miss is reported)
        assertTrue(responses.contains("NOT_FOUND college://storage/getValue/"));
        assertTrue(responses.contains("NOT_FOUND college://storage/getValue?key=a"));
        assertTrue(responses.contains("NOT_FOUND college://nothing/here"));
    }

    @Test
    public void interceptorsRunByPriorityAndOnlyWhereTheyMatch() {
        // Keys are priorities: the blocker sits at 20 and the recorder at 10.
        Warehouse.interceptors.put(20, Blocker.class);
        Warehouse.interceptors.put(10, Recorder.class);
        // A fresh service is installed and initialised after the puts, so it picks up both new
        // entries.
        _Router.interceptService = new InterceptServiceImp();
        _Router.interceptService.init(null);
        // seen is static and may hold URIs from an earlier run, so it is emptied before the order
        // is checked.
        Recorder.seen.clear();

        // Both interceptors match setValue: the recorder by authority "storage", the blocker by
        // path "/setValue". The request is stopped, so navigation returns null.
        assertNull(Router.build("college://storage/setValue").callback(callback).navigation(activity));
        // The blocker's path check fails for "/getValue", so only the recorder runs and the
        // provider is returned.
        assertNotNull(Router.build("college://storage/getValue").callback(callback).navigation(activity));
        // setValue appears even though the blocker stops that request. This holds when the
        // recorder, at key 10, runs before the blocker at 20.
        assertEquals("[college://storage/setValue, college://storage/getValue]", Recorder.seen.toString());
        assertTrue(responses.contains("INTERCEPT college://storage/setValue"));
        assertFalse(responses.contains("INTERCEPT college://storage/getValue"));
    }

    @Test
    public void activityRoutesCarryTheQueryAndObeyDumpInterceptors() throws Exception {
        // The route is registered by hand because no generated table holds this test page.
        Warehouse.routes.put("college://test/page", AppCompatActivity.class);

        // The dump interceptor is attached to this one request only. go() returns nothing, so the
        // result is seen only through the callback.
        Router.build("college://test/page").callback(callback)
                .addDumpInterceptors(Collections.<DumpInterceptor>singletonList(new DumpBlocker())).go(activity);
        waitFor(1);
        assertEquals("INTERCEPT college://test/page", responses.get(0));
        // The interception ended the request before any intent was sent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The query "id=7" is expected to become a string extra named "id" on the started intent.
        Router.build("college://test/page?id=7").callback(callback).go(activity);
        waitFor(2);
        // the start is posted to the main thread from the router's pool
        Intent started = null;
        // The start is posted from the router's pool, so the main looper is idled repeatedly,
        // every 10 ms for up to 5 s, until the intent shows up.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(AppCompatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("id"));
        // The success report carries the URI with its query, exactly as it was built.
        assertEquals("SUCCED college://test/page?id=7", responses.get(1));
    }

    @Test
    public void aPageRouteThatIsNotFoundReportsOnlyThat() throws Exception {
        Router.build("college://nothing/page").callback(callback).go(activity);
        waitFor(1);
        // The extra wait lets any late second report arrive, so the one-entry check below proves
        // that NOT_FOUND is the only report.
        Thread.sleep(200);
        assertEquals("[NOT_FOUND college://nothing/page]", responses.toString());
    }

    /**
     * Polls every 10 ms for up to 5 s, then asserts the exact count. Too few reports fail after
     * the timeout. Too many fail at once, for example waitFor(2) with 3 entries.
     */
    private void waitFor(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (responses.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(count, responses.size());
    }

    /**
     * Matches any URI whose authority is "storage", records it and lets the request continue.
     */
    public static class Recorder implements IInterceptor {
        /**
         * Static and unsynchronized. It is cleared by the test before use.
         */
        static final List<String> seen = new ArrayList<>();

        @Override
        public boolean matched(RouteRequest request) {
            return request.getUri().getAuthority().equals("storage");
        }

        @Override
        public void process(RouteRequest request, InterceptorCallback callback) {
            seen.add(request.getUri().toString());
            callback.onContinue(request);
        }
    }

    public static class Blocker implements IInterceptor {
        @Override
        public boolean matched(RouteRequest request) {
            return request.getUri().getPath().equals("/setValue");
        }

        @Override
        public void process(RouteRequest request, InterceptorCallback callback) {
            // Stops the request; the route callback then reports INTERCEPT for it.
            callback.onIntercept(request, "blocked");
        }
    }

    /**
     * Matches every request, so any request it is given is stopped with "not now".
     */
    static class DumpBlocker implements DumpInterceptor {
        @Override
        public boolean matched(RouteRequest request) {
            return true;
        }

        @Override
        public void process(RouteRequest request, InterceptorCallback callback) {
            callback.onIntercept(request, "not now");
        }
    }
}
