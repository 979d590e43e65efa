/*
 * Checks a router interceptor from the outside: it must sit in the router's shared interceptor
 * table under key 1, and its matched() must answer false for both a provider route and an activity
 * route. Both kinds of route must also still reach their target when navigated through the router.
 * The route tests build a plain Robolectric host activity, so the outcome is read from the
 * router's callback or from the host's queue of started intents.
 */
package com.valmevio.weblib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.Warehouse;
import com.valmevio.weblib.delegate.impl.OpenWebServiceProvider;
import com.valmevio.weblib.ui.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: WebLibInterceptorTable's interceptor is on every route and, as its code says, stops none. */
@RunWith(RobolectricTestRunner.class)
public class RouteInterceptorTest {

    @Test
    public void registeredUnderKeyOne() {
        // Compares the class object stored in the shared table, so the interceptor moving to
        // another key or being replaced by a different class fails here.
        assertEquals(RouterInterceptor.class, Warehouse.interceptors.get(1));
    }

    @Test
    public void matchesNoRequest() {
        RouterInterceptor interceptor = new RouterInterceptor();
        assertFalse(interceptor.matched(new RouteRequest(Uri.parse("college://web/openWeb"))));
        assertFalse(interceptor.matched(new RouteRequest(Uri.parse("mis://web/WebActivity"))));
    }

    @Test
    public void providerRouteGoesThrough() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<RouteStatus> statuses = new ArrayList<>();

        Object provider = Router.build("college://web/openWeb")
                .callback((status, uri, message) -> statuses.add(status))
                .navigation(host);

        assertTrue(provider instanceof OpenWebServiceProvider);
        // The callback's first reported status must be success; if nothing was reported at all,
        // get(0) throws and the test fails.
        assertEquals(RouteStatus.SUCCED, statuses.get(0));
    }

    @Test
    public void activityRouteGoesThrough() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Router.build("mis://web/WebActivity").go(host);

        Intent started = null;
        // Polls at most 100 times with a 20 ms sleep, about 2 s in all, idling the main looper
        // each round, since the start is not assumed to happen inside go().
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            WebPages.idle();
            started = shadowOf(host).getNextStartedActivity();
        }
        assertNotNull("the route was stopped", started);
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
    }
}
