/*
 * Runs the same three jobs through both Rx engines: a parsed JSON object on the RxJava 1
 * observable, a form-posted string on the synchronous call, and a file download on the RxJava 2
 * observable. The engines differ only in the observable factory passed to RxHttpEngineBuilder, and
 * the shared check method holds all the assertions. Separate tests cover an OkHttp call reused
 * after cancel and RxIoUtils' gzip check on a stream that cannot be reset. The stub server is
 * started fresh for every test.
 */
package com.dortefen.commoncode.network.rx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;
import com.dortefen.commoncode.network.rx.engine.okhttp.OkHttpHandler;
import com.dortefen.commoncode.network.rx.engine.okhttp.RxOkhttpCall;
import com.dortefen.commoncode.network.rx.engine.volley.RxVolleyRequestObservableFactory;
import com.dortefen.commoncode.network.rx.parser.RxFileDownloadParser;
import com.dortefen.commoncode.network.rx.parser.RxJsonStringParser;
import com.dortefen.commoncode.network.rx.parser.RxStringParser;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;
import stubs.network.HttpStubServer;

/** Job 2: both Rx engines deliver parsed JSON, a string and a downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class RxEnginesTest {
    private HttpStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpStubServer().startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static class JsonParser extends RxJsonStringParser<JSONObject> {
        @Override
        public JSONObject parse(String jsonString) throws JSONException {
            return new JSONObject(jsonString);
        }
    }

    @Test
    public void okHttpEngineDeliversJsonStringAndFile() throws Throwable {
        // the default engine, as RNLifeCycle builds it
        check(new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build(), "ok");
    }

    @Test
    public void queueEngineDeliversJsonStringAndFile() throws Throwable {
        RxHttpEngine engine = new RxHttpEngineBuilder(RuntimeEnvironment.getApplication())
                .setRxRequestObservableFactory(new RxHttpEngineBuilder.RxRequestObservableFactoryCreator() {
                    @Override
                    public RxRequestObservableFactory create(RxHttpEngineBuilder builder) {
                        return new RxVolleyRequestObservableFactory(builder);
                    }
                }).build();
        check(engine, "queue");
    }

    @Test
    public void anOkHttpCallRunsAgainAfterACancel() throws Throwable {
        new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build();
        // Built directly on OkHttpHandler's shared instance; the engine build above sets up what
        // that handler needs.
        RxOkhttpCall<String> call = new RxOkhttpCall<>(OkHttpHandler.getInstance(),
                new RxRequest<String>().setUrl(server.url("/text")).setParser(new RxStringParser()));
        assertEquals("hello network", call.exec());
        // After cancel, exec on the same call object must still fetch the body again, so cancel
        // does not leave the call permanently dead.
        call.cancel();
        assertEquals("hello network", call.exec());
    }

    @Test
    public void theGzipCheckLeavesTheBytesOfAStreamWithoutMark() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.gz");
        // Begins with the two gzip magic bytes, and the stream from Files.newInputStream does not
        // support mark, so the check cannot peek and rewind.
        byte[] data = {0x1f, (byte) 0x8b, 8, 0, 1, 2, 3};
        Files.write(file.toPath(), data);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // isGZipped refuses a stream without mark support by throwing, rather than consuming
            // its header bytes.
            assertThrows(IllegalArgumentException.class, () -> RxIoUtils.isGZipped(in));
            // All seven bytes are still readable afterwards, proving the refused check read
            // nothing.
            assertArrayEquals(data, RxIoUtils.getBytes(in));
        }
    }

    /**
     * The name goes into the query parameter and the download directory, so the two engines never
     * share a directory and the server's last query shows which engine sent it.
     */
    private void check(RxHttpEngine engine, String name) throws Throwable {
        // parsed JSON, on the RxJava 1 observable
        TestSubscriber<JSONObject> json = new TestSubscriber<>();
        engine.exec(new RxRequest<JSONObject>().setUrl(server.url("/json")).addParam("from", name)
                .setParser(new JsonParser())).subscribe(json);
        // Waits up to 10 s for completion; assertNoErrors then fails on an error, and the get(0)
        // below fails if no item arrived.
        json.awaitTerminalEvent(10, TimeUnit.SECONDS);
        json.assertNoErrors();
        assertEquals("college", json.getOnNextEvents().get(0).getString("name"));
        assertEquals("from=" + name, server.lastQuery("/json"));

        // a string posted as a form, on the synchronous call
        String text = engine.execSync(new RxRequest<String>().setUrl(server.url("/echo"))
                .setMethod(1).addParam("k", "v").setParser(new RxStringParser())).exec();
        assertEquals("posted:k=v", text);

        // a file downloaded into a directory, named from Content-Disposition, on RxJava 2
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl-" + name);
        dir.mkdirs();
        // With only a directory set, the file name comes from the response's Content-Disposition
        // header; blockingFirst waits for the saved file.
        File file = engine.execV2(new RxRequest<File>().setUrl(server.url("/file/pkg.zip"))
                .setDownloadDir(dir.getPath()).setParser(new RxFileDownloadParser())).blockingFirst();
        assertEquals(new File(dir, "pkg.zip"), file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(2000, bytes.length);
        assertArrayEquals(new byte[]{0, 1, 2}, new byte[]{bytes[0], bytes[1], bytes[2]});
        // The stub body is 2000 bytes where byte i equals (byte) i, so checking the first three
        // and the last one catches truncation or shifted data.
        assertTrue(bytes[1999] == (byte) 1999);
    }
}
