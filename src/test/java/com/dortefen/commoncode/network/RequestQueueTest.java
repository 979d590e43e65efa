/*
 * Drives Volley-style requests through a started RequestQueue backed by a DiskBasedCache and a
 * BasicNetwork over OkHttpStack, against a stub HTTP server. Each request carries a Recorder
 * listener, and the run helper adds it to the queue, then pumps the main looper until the recorder
 * marks itself done. One test walks through GET and POST parameter encoding, the mapping of 500
 * and 401 to error types, and a timeout recovered by a retry with a longer timeout. The server
 * counts hits per path, which is how retries are verified.
 */
package com.dortefen.commoncode.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortefen.commoncode.network.NetTestSupport.Recorder;
import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.engine.volley.OkHttpStack;
import com.dortefen.commoncode.network.toolbox.BasicNetwork;
import com.dortefen.commoncode.network.toolbox.DiskBasedCache;
import com.dortefen.commoncode.network.toolbox.IAbsJsonParser;
import com.dortefen.commoncode.network.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.network.HttpStubServer;

/** Job 1: requests through the RequestQueue reach their listeners. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    private HttpStubServer server;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        server = NetTestSupport.server();
        // The engine build must come before the queue is made, so the network stack finds the
        // app-wide setup already in place.
        NetTestSupport.engine(new RxHttpEngineBuilder(NetTestSupport.app()));
        queue = new RequestQueue(new DiskBasedCache(new File(NetTestSupport.app().getCacheDir(), "queue"), -1),
                new BasicNetwork(new OkHttpStack()));
        // start must run before any add, or requests sit in the queue and the recorders never
        // finish.
        queue.start();
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop();
    }

    private static final IAbsJsonParser<JSONObject> JSON = new IAbsJsonParser<JSONObject>() {
        @Override
        public JSONObject parse(String content) throws JSONException {
            return new JSONObject(content);
        }
    };

    private static final IAbsJsonParser<String> TEXT = new IAbsJsonParser<String>() {
        @Override
        public String parse(String content) {
            return content;
        }
    };

    /**
     * Blocks until the listener has seen a response or an error; the listener runs on the main
     * looper, so waiting here without idling it would always time out.
     */
    private <T> Recorder<T> run(Request<T> request, Recorder<T> recorder) throws Exception {
        queue.add(request);
        NetTestSupport.awaitMain(() -> recorder.done);
        return recorder;
    }

    @Test
    public void getAndPostDeliverParsedBodies_errorsAndTimeoutsFollowThePolicy() throws Exception {
        // GET: params go into the url, the parsed JSON reaches the listener on the main thread
        Recorder<JSONObject> get = new Recorder<>();
        // The parameter value "a b" is form-encoded into the query as "q=a+b", the space turning
        // into a plus, which the lastQuery check confirms.
        run(new JsonRequest<JSONObject>(server.url("/json"), Collections.singletonMap("q", "a b"), JSON, get), get);
        assertEquals("college", get.response.getString("name"));
        assertEquals(3, get.response.getInt("count"));
        // The event list proves ordering: onPreRequest fires before the response, and no cache
        // event appears on a first fetch.
        assertEquals("[pre, response]", get.events.toString());
        assertEquals("q=a+b", server.lastQuery("/json"));

        // POST: params go form-encoded into the body
        Map<String, String> params = new HashMap<>();
        params.put("city", "bj");
        Recorder<String> post = new Recorder<>();
        // With POST the same params map becomes a form body, and the /echo endpoint answers
        // "posted:" followed by that body.
        run(new JsonRequest<String>(Request.Method.POST, server.url("/echo"), params, TEXT, post), post);
        assertEquals("posted:city=bj", post.response);

        // an error status reaches the error listener as its error type
        Recorder<String> serverError = new Recorder<>();
        run(new JsonRequest<String>(server.url("/status/500"), null, TEXT, serverError), serverError);
        assertTrue(serverError.error instanceof ServerError);
        // The error still carries the raw network response, so the status code can be read back
        // from it.
        assertEquals(500, serverError.error.networkResponse.statusCode);
        assertNull(serverError.response);

        Recorder<String> auth = new Recorder<>();
        run(new JsonRequest<String>(server.url("/status/401"), null, TEXT, auth), auth);
        assertTrue(auth.error instanceof AuthFailureError);
        // 401 is retried once under the default policy before it is given up
        assertEquals(2, server.hits("/status/401"));

        // a timeout is retried with a longer timeout: 600 ms times out, the retry (1200 ms) gets it
        Recorder<String> slow = new Recorder<>();
        JsonRequest<String> slowRequest = new JsonRequest<String>(server.url("/slow"), null, TEXT, slow);
        // Initial timeout 600 ms, one retry, backoff 1: the retry timeout is 600 + 600 × 1 = 1200
        // ms, long enough for /slow, so the body arrives on the second hit.
        slowRequest.setRetryPolicy(new DefaultRetryPolicy(600, 1, 1f));
        run(slowRequest, slow);
        assertEquals("slow done", slow.response);
        assertEquals(2, server.hits("/slow"));
        assertEquals(1, slowRequest.getRetryPolicy().getCurrentRetryCount());
    }
}
