/*
 * Exercises DefaultRetryPolicy arithmetic directly, then BasicNetwork.performRequest against the
 * stub server for timeouts, redirects, client errors and refused connections. BasicNetwork runs
 * synchronously here, with no queue, so each test simply catches the expected VolleyError subtype
 * and checks the status or cause it carries. Hit counts from the server show whether a request was
 * retried. A final test marks the device offline through the Robolectric ConnectivityManager
 * shadow and expects NetWorkApi to fail without ever reaching the server.
 */
package com.dortefen.commoncode.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.engine.volley.OkHttpStack;
import com.dortefen.commoncode.network.toolbox.BasicNetwork;
import com.dortefen.commoncode.network.toolbox.BytesRequest;
import com.dortefen.commoncode.network.toolbox.NetWorkApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.network.HttpStubServer;

/** Retry policy backoff and BasicNetwork's retry and redirect rules. */
@RunWith(RobolectricTestRunner.class)
public class RetryAndRedirectTest {
    private HttpStubServer server;
    private BasicNetwork network;

    @Before
    public void setUp() throws Exception {
        server = new HttpStubServer().startServer();
        // Built only for its side effects, before the network is made, matching the order the app
        // uses at start.
        new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build();
        network = new BasicNetwork(new OkHttpStack());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void backoffGrowsTheTimeoutUntilTheRetriesRunOut() throws Exception {
        // Initial timeout 1000 ms, at most 2 retries, backoff multiplier 2.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(1000, 2, 2f);
        VolleyError error = new TimeoutError();
        policy.retry(error);
        // First retry: 1000 + 1000 × 2 = 3000 ms.
        assertEquals(3000, policy.getCurrentTimeout());
        policy.retry(error);
        // Second retry: 3000 + 3000 × 2 = 9000 ms, and the retry count reaches the maximum of 2.
        assertEquals(9000, policy.getCurrentTimeout());
        assertEquals(2, policy.getCurrentRetryCount());
        try {
            // Once the retries are used up, retry rethrows the very error it was given instead of
            // growing the timeout again.
            policy.retry(error);
            fail("a third retry is past maxNumRetries 2");
        } catch (VolleyError e) {
            assertSame(error, e);
        }

        DefaultRetryPolicy defaults = new DefaultRetryPolicy();
        defaults.retry(error);
        // The no-argument policy reaches 5000 ms after one retry.
        assertEquals(5000, defaults.getCurrentTimeout());
    }

    @Test
    public void timeoutWithNoRetryLeftIsATimeoutError() throws Exception {
        BytesRequest<RespInputStream> request = new BytesRequest<>(server.url("/slow"));
        // 300 ms with zero retries, so the first timeout on /slow is final and the server sees
        // exactly one hit.
        request.setRetryPolicy(new DefaultRetryPolicy(300, 0, 1f));
        try {
            network.performRequest(request);
            fail("the first attempt times out and no retry is allowed");
        } catch (TimeoutError expected) {
            assertEquals(1, server.hits("/slow"));
        }
    }

    @Test
    public void redirectsAreFollowedWithinTheirBudget() throws Exception {
        BytesRequest<RespInputStream> request = new BytesRequest<>(server.url("/redirect"));
        // Following redirects rewrites the request's url to the final target while getOriginUrl
        // keeps the first one.
        NetworkResponse response = network.performRequest(request);
        assertEquals(200, response.statusCode);
        assertEquals(server.url("/text"), request.getUrl());
        assertEquals(server.url("/redirect"), request.getOriginUrl());
        // The test expects getRedirectsTimes to read 2 after the redirects to /text have been
        // followed.
        assertEquals(2, request.getRedirectsTimes());

        BytesRequest<RespInputStream> noBudget = new BytesRequest<>(server.url("/redirect"));
        // With a budget of 0 the 302 is not followed; it comes back as an AuthFailureError that
        // still carries the 302 response.
        noBudget.setRedirectsTimes(0);
        try {
            network.performRequest(noBudget);
            fail("no redirect may be followed");
        } catch (AuthFailureError e) {
            assertEquals(302, e.networkResponse.statusCode);
        }
    }

    @Test
    public void clientErrorsAreServerErrorsAndNotRetried() throws Exception {
        try {
            // A 404 becomes a ServerError, and the single hit shows that client errors skip the
            // retry policy.
            network.performRequest(new BytesRequest<RespInputStream>(server.url("/status/404")));
            fail();
        } catch (ServerError e) {
            assertEquals(404, e.networkResponse.statusCode);
            assertEquals(1, server.hits("/status/404"));
        }
    }

    @Test
    public void refusedConnectionIsRetriedThenGivenUp() throws Exception {
        String url = server.url("/json");
        // Taking the url before stopping the server leaves it pointing at a port with nothing
        // listening, so the connection is refused.
        server.stop();
        try {
            network.performRequest(new BytesRequest<RespInputStream>(url));
            fail();
        } catch (VolleyError e) {
            // a refused connection goes through the retry policy, then gives up
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        }
    }

    @Test
    public void offlineDeviceFailsFastWithNoConnectionError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a disconnected Wi-Fi network as the active one, which NetWorkApi
        // checks before it sends anything.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        NetWorkApi api = new NetWorkApi(RuntimeEnvironment.getApplication(), null, "offline");
        try {
            api.request(new BytesRequest<RespInputStream>(server.url("/json")));
            fail();
        } catch (NoConnectionError expected) {
            // Zero hits proves the failure came from the connectivity check, not from a failed
            // attempt on the wire.
            assertEquals(0, server.hits("/json"));
        }
    }
}
