/*
 * Checks that failures from parsing or from download setup come back as errors rather than
 * results. Each test builds an RxHttpEngine the way the app does, runs one request synchronously
 * against the stub server started before each test, and inspects the thrown error. The default
 * engine and the queue-backed engine are both covered, because they report the same parser failure
 * in different shapes. A last test sends the same bad body through NetWorkApi, which must wrap the
 * cause in a VolleyError.
 */
package com.dortefen.commoncode.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxRequestObservableFactory;
import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;
import com.dortefen.commoncode.network.rx.engine.volley.RxVolleyRequestObservableFactory;
import com.dortefen.commoncode.network.rx.parser.RxFileDownloadParser;
import com.dortefen.commoncode.network.rx.parser.RxJsonStringParser;
import com.dortefen.commoncode.network.toolbox.IAbsJsonParser;
import com.dortefen.commoncode.network.toolbox.JsonRequest;
import com.dortefen.commoncode.network.toolbox.NetWorkApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.network.HttpStubServer;

/** A body the parser cannot read, or a download with nowhere to go, ends as an error. */
@RunWith(RobolectricTestRunner.class)
public class ParserErrorTest {
    private HttpStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpStubServer().startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** /json is an object, so reading it as an array fails. */
    static class ArrayParser extends RxJsonStringParser<JSONArray> {
        @Override
        public JSONArray parse(String jsonString) throws JSONException {
            return new JSONArray(jsonString);
        }
    }

    /**
     * Returns whatever execSync(...).exec() throws; a request that succeeds fails the test with
     * "no error", so callers can always cast or inspect the result.
     */
    private static Throwable errorOf(RxHttpEngine engine, RxRequest<?> request) {
        try {
            engine.execSync(request).exec();
        } catch (Throwable t) {
            return t;
        }
        throw new AssertionError("no error");
    }

    /**
     * Walks the cause chain down to the innermost throwable, stopping when a cause is missing or
     * points back to the same throwable, so a self-caused error cannot loop forever.
     */
    private static Throwable root(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    @Test
    public void badJsonFailsOnBothEngines() {
        RxHttpEngine ok = new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build();
        // The default engine surfaces the parser's JSONException itself, with no wrapper around
        // it.
        Throwable okError = errorOf(ok, new RxRequest<JSONArray>().setUrl(server.url("/json")).setParser(new ArrayParser()));
        assertTrue(okError instanceof JSONException);

        // Swapping in RxVolleyRequestObservableFactory through the builder gives the queue-backed
        // engine; the request and parser are identical, so any difference in the error comes from
        // the engine alone.
        RxHttpEngine queue = new RxHttpEngineBuilder(RuntimeEnvironment.getApplication())
                .setRxRequestObservableFactory(new RxHttpEngineBuilder.RxRequestObservableFactoryCreator() {
                    @Override
                    public RxRequestObservableFactory create(RxHttpEngineBuilder builder) {
                        return new RxVolleyRequestObservableFactory(builder);
                    }
                }).build();
        Throwable queueError = errorOf(queue, new RxRequest<JSONArray>().setUrl(server.url("/json")).setParser(new ArrayParser()));
        // the queue engine wraps parser failures as VolleyError
        assertTrue(queueError instanceof VolleyError);
        assertTrue(root(queueError) instanceof JSONException);
    }

    @Test
    public void downloadWithoutFileOrDirFails() {
        RxHttpEngine ok = new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build();
        // A download parser with neither a target file nor a download directory fails before the
        // body is saved, and the test matches the exact message text.
        Throwable error = errorOf(ok, new RxRequest<File>().setUrl(server.url("/file/pkg.zip"))
                .setParser(new RxFileDownloadParser()));
        assertEquals("haven't set downloadDir !!!", error.getMessage());
    }

    @Test
    public void badJsonThroughNetWorkApiIsAVolleyErrorWithTheCause() throws Exception {
        // The engine is built first, even though its result is unused, so NetWorkApi finds the
        // setup the app performs at start.
        new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build();
        NetWorkApi api = new NetWorkApi(RuntimeEnvironment.getApplication(), null, "parse");
        IAbsJsonParser<JSONArray> parser = new IAbsJsonParser<JSONArray>() {
            @Override
            public JSONArray parse(String content) throws JSONException {
                return new JSONArray(content);
            }
        };
        try {
            api.request(new JsonRequest<JSONArray>(server.url("/json"), null, parser));
            fail();
        } catch (VolleyError e) {
            // NetWorkApi throws synchronously from request, and the parser's JSONException must be
            // the direct cause, not buried deeper in the chain.
            assertTrue(e.getCause() instanceof JSONException);
        }
    }
}
