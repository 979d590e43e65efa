/*
 * Checks WBRetrofitManager.createRetrofit for two configs. An annotated config is found through a
 * generated-style creator class, and its interceptor plus the common headers set on the engine
 * builder reach the server. A config without the annotation still yields a working Retrofit from
 * the default path. setUp must start the server, set the static baseUrl, build the engine with its
 * common header and init the manager, in that order, before any config is created.
 */
package com.dortefen.commoncode.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.toolbox.ICommonHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.http.GET;
import stubs.network.HttpStubServer;

/** WBRetrofitManager: a config's creator is found by name, its interceptor runs for its calls. */
@RunWith(RobolectricTestRunner.class)
public class WBRetrofitManagerTest {
    /**
     * Static because EchoConfig is built by the creator through its no-argument constructor and
     * reads the url from here; it must be set before createRetrofit runs.
     */
    static String baseUrl;
    private HttpStubServer server;

    public interface Api {
        @GET("json")
        Call<String> json();
    }

    @com.dortefen.commoncode.network.annotation.WBRetrofit
    public static class EchoConfig extends WBRetrofitConfig {
        public EchoConfig() {
            setBaseUrl(baseUrl);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Adds X-Config only to calls made through this config, so its presence at the server
            // shows that the config's interceptor ran.
            return chain.proceed(chain.request().newBuilder().header("X-Config", "echo").build());
        }
    }

    /** Not annotated: no creator, so createRetrofit falls back to the default Retrofit. */
    public static class PlainConfig extends WBRetrofitConfig {
    }

    @Before
    public void setUp() throws Exception {
        server = new HttpStubServer().startServer();
        baseUrl = server.url("/");
        // The common header supplier answers every url with the same X-App value, which the test
        // later finds on the config's call.
        new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).setCommonHeader(new ICommonHeader() {
            @Override
            public Map<String, String> get(String url) {
                return Collections.singletonMap("X-App", "college");
            }
        }).build();
        WBRetrofitManager.getInstance().init(new WBRetrofitManager.Builder().setBaseUrl(server.url("/")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configCallsGoThroughItsInterceptorWithCommonHeaders() throws Exception {
        // The manager locates EchoConfig's creator by class name, builds the config, and the call
        // then returns the stub /json body as a string.
        WBRetrofit retrofit = WBRetrofitManager.createRetrofit(EchoConfig.class);
        assertEquals("{\"name\":\"college\",\"count\":3}", retrofit.create(Api.class).json().execute().body());
        assertEquals("echo", server.lastHeader("/json", "X-Config"));
        assertEquals("college", server.lastHeader("/json", "X-App"));
        // the trade-line tag is taken off before the request leaves
        assertNull(server.lastHeader("/json", "#Tradeline-Type"));
        // the second call for the same config comes from the cache
        assertTrue(retrofit == WBRetrofitManager.createRetrofit(EchoConfig.class));

        WBRetrofit fallback = WBRetrofitManager.createRetrofit(PlainConfig.class);
        assertEquals(200, fallback.create(Api.class).json().execute().code());
        // Two hits in total, one per config, so the fallback Retrofit reached the same /json path
        // through the manager's base url.
        assertEquals(2, server.hits("/json"));
    }
}
