/*
 * One long Robolectric scenario against the stub bundle server. It checks that bundle 920 is
 * downloaded once and then loaded from cache, and that with async update on, the cached version
 * shows first while JS checks for, receives and applies version 2. It also checks that bundle
 * 921's manifest prefetch is requested with its dynamic parameter and answered to JS from the kept
 * response, that 922's encrypted prefetch is answered with an error, and that load and business
 * timings are recorded. The steps share the server's request log and the shared preferences, so
 * their order matters.
 */
package com.dortefen.rn.strategy;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.buzpreload.ValueGetter;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.config.RNCollegeConfig;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.rn.RNBundleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: bundles are kept and reused (cache), updated in the background (async strategy), business
 * data is prefetched from the bundle's manifest (buzpreload), and the load times are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloadCacheTest {

    @BeforeClass
    public static void server() {
        RNTestSupport.startServer();
        // The server replaces ${__WB_MAIN_BUNDLE_VER__} with the published version, so the shown
        // text tells which version loaded, for example "v1".
        RNBundleServer.publish("920", 1, "register 920 缓存页 v${__WB_MAIN_BUNDLE_VER__}\n", null);
        // The manifest's prefetch URL uses startServer's return value as its base. ${5857city} is
        // the placeholder for appshort "5857" and key "city", registered later in the test.
        RNBundleServer.publish("921", 1, "register 921 预取页\n",
                "{\"prefetchs\":[\"" + RNTestSupport.startServer() + "/prefetch/jobs?city=${5857city}&page=1\"]}");
        // The first custom prefetch is typed "encrypt". The second is plain and is used to see
        // that the list goes on after the first.
        RNBundleServer.publish("922", 1, "register 922 加密预取页\n",
                "{\"customPrefetchs\":[{\"url\":\"" + RNBundleServer.url + "/prefetch/secret\",\"type\":\"encrypt\"},{\"url\":\"" + RNBundleServer.url + "/prefetch/after\"}]}");
    }

    private static ActivityController<CollegeActivity> open(String bundleId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, bundleId);
        // setup() runs create, start and resume, which begins the bundle load for the given id.
        return Robolectric.buildActivity(CollegeActivity.class, intent).setup();
    }

    private static ViewGroup container(ActivityController<CollegeActivity> controller) {
        // The RN fragment's container is where the bundle's text is rendered.
        return controller.get().getCurrentRNFragment().getView().findViewById(R.id.fragment_rn_container);
    }

    private static long count(String prefix) {
        // Counts logged server requests that begin with prefix, for example "GET /bundles/" for
        // bundle downloads.
        return RNBundleServer.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static String logged(CatalystInstanceImpl js, String prefix) {
        // JS log entries look like "callback Module.method [args]". This waits for one and returns
        // what follows the prefix and its space, here a JSON array.
        RNTestSupport.waitFor(prefix, () -> js.getJsLog().stream().anyMatch(e -> e.startsWith(prefix + " ")));
        return js.getJsLog().stream().filter(e -> e.startsWith(prefix + " ")).findFirst().get().substring(prefix.length() + 1);
    }

    @Test
    public void bundlesAreCachedUpdatedAndPrefetched() {
        // first open downloads version 1
        ActivityController<CollegeActivity> controller = open("920");
        ViewGroup first = container(controller);
        RNTestSupport.waitFor("v1", () -> "缓存页 v1".equals(RNTestSupport.shownText(first)));
        // Bundle downloads so far, compared below to show the second open does not download again.
        long downloads = count("GET /bundles/");
        controller.pause().stop().destroy();

        // second open: the update check sends the cached version, the server has nothing newer, the cached file is loaded
        controller = open("920");
        ViewGroup second = container(controller);
        RNTestSupport.waitFor("cached v1", () -> "缓存页 v1".equals(RNTestSupport.shownText(second)));
        // The update check sends the cached version in its query, as bundleid=920 and ver=1.
        assertTrue(RNBundleServer.requests.stream().anyMatch(r -> r.contains("bundleid=920") && r.contains("ver=1")));
        assertEquals(downloads, count("GET /bundles/"));
        controller.pause().stop().destroy();

        // async update: the cached version shows at once, the new one is fetched meanwhile and JS applies it
        Context app = ApplicationProvider.getApplicationContext();
        // The async-update flag lives in shared preferences. commit() writes it synchronously,
        // before the next open reads it.
        app.getSharedPreferences("KEY_RN_INIT_SP", Context.MODE_PRIVATE).edit().putBoolean("KEY_ASYNC_UPDATE", true).commit();
        // Version 2 is published only now, so the update check below finds something newer.
        RNBundleServer.publish("920", 2, "register 920 缓存页 v${__WB_MAIN_BUNDLE_VER__}\n", null);
        controller = open("920");
        ViewGroup async = container(controller);
        RNTestSupport.waitFor("cached v1 first", () -> "缓存页 v1".equals(RNTestSupport.shownText(async)));
        CatalystInstanceImpl js = RNTestSupport.catalyst(RNTestSupport.rootView(async).getReactInstanceManager().getCurrentReactContext());
        // Native methods are called as JS would call them, with an empty JSON argument list. Their
        // callback is then read back from the JS log.
        js.callNativeModule("WBAsyncUpdateModule", "onCheckForUpdate", "[]");
        JsonObject check = JsonParser.parseString(logged(js, "callback WBAsyncUpdateModule.onCheckForUpdate")).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(check.get("hasUpdate").getAsBoolean());
        assertEquals("1", check.get("cacheVersion").getAsString());
        assertEquals("2", check.get("newVersion").getAsString());
        js.callNativeModule("WBAsyncUpdateModule", "onUpdateReady", "[]");
        JsonObject ready = JsonParser.parseString(logged(js, "callback WBAsyncUpdateModule.onUpdateReady")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("1", ready.get("cacheVersion").getAsString());
        assertEquals("2", ready.get("newVersion").getAsString());
        // The update is fetched but not yet applied, so v1 stays on screen.
        assertEquals("缓存页 v1", RNTestSupport.shownText(async));
        // until JS applies the update, the page's events reach the bundle on screen, which goes once v2 shows
        WubaRNTrigger.get(controller.get().getCurrentRNFragment()).emitEvent2JS("list_refresh", null);
        RNTestSupport.waitFor("event on v1", () -> js.getJsLog().contains("event list_refresh null"));
        // The v1 manager is kept so its context can be checked after the switch.
        ReactInstanceManager v1 = RNTestSupport.rootView(async).getReactInstanceManager();
        js.callNativeModule("WBAsyncUpdateModule", "applyUpdate", "[]");
        RNTestSupport.waitFor("v2 applied", () -> "缓存页 v2".equals(RNTestSupport.shownText(async)));
        // Applying the update tears down v1's React context.
        assertNull(v1.getCurrentReactContext());
        // The flag is switched back so the later opens use the normal update path.
        app.getSharedPreferences("KEY_RN_INIT_SP", Context.MODE_PRIVATE).edit().putBoolean("KEY_ASYNC_UPDATE", false).commit();
        controller.pause().stop().destroy();

        // buzpreload: the manifest's prefetch URL is requested with its dynamic parameter when the page
        // loads, and JS gets the kept answer without a second request
        WubaRNManager.getInstance().addBuzPreloadDynamicParams("5857", Collections.<String, ValueGetter>singletonMap("city", () -> "bj"));
        controller = open("921");
        ViewGroup prefetching = container(controller);
        RNTestSupport.waitFor("921", () -> RNTestSupport.shownText(prefetching) != null);
        // The prefetch is made while the page loads, exactly once.
        RNTestSupport.waitFor("prefetch request", () -> count("GET /prefetch/jobs?city=bj&page=1") == 1);
        CatalystInstanceImpl js921 = RNTestSupport.catalyst(RNTestSupport.rootView(prefetching).getReactInstanceManager().getCurrentReactContext());
        // JS asks for the same URL, placeholder included, and gets the kept answer.
        js921.callNativeModule("WBPreFetchBusinessModule", "prefetchData", "[\"" + RNBundleServer.url + "/prefetch/jobs?city=${5857city}&page=1\"]");
        JsonObject data = JsonParser.parseString(logged(js921, "callback WBPreFetchBusinessModule.prefetchData")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(200, data.get("statusCode").getAsInt());
        assertEquals("/prefetch/jobs", data.getAsJsonObject("body").get("path").getAsString());
        // Still one request, so the answer came from the kept response, not a second fetch.
        assertEquals(1, count("GET /prefetch/jobs?city=bj&page=1"));

        // an encrypted prefetch that no loader can make is answered with an error, not left pending
        ActivityController<CollegeActivity> encrypted = open("922");
        ViewGroup encryptedPage = container(encrypted);
        RNTestSupport.waitFor("922", () -> RNTestSupport.shownText(encryptedPage) != null);
        // The plain prefetch after the encrypted one is still requested, so the failed one does
        // not stop the list.
        RNTestSupport.waitFor("prefetch after the encrypted one", () -> count("GET /prefetch/after") == 1);
        CatalystInstanceImpl js922 = RNTestSupport.catalyst(RNTestSupport.rootView(encryptedPage).getReactInstanceManager().getCurrentReactContext());
        js922.callNativeModule("WBPreFetchBusinessModule", "prefetchData", "[\"" + RNBundleServer.url + "/prefetch/secret\"]");
        // No loader can make the encrypted request, so JS gets status 500 instead of waiting.
        assertEquals(500, JsonParser.parseString(logged(js922, "callback WBPreFetchBusinessModule.prefetchData")).getAsJsonArray().get(0).getAsJsonObject().get("statusCode").getAsInt());
        encrypted.pause().stop().destroy();

        // statistics: the bundle fetch and engine start of this load were recorded; the page's own
        // marks give the business fetch and render times
        assertTrue(ShadowLog.getLogsForTag("WubaRN").stream().anyMatch(l -> l.msg.contains("actiontype= RN_fetch_bundle_end params= [921, ")));
        assertTrue(ShadowLog.getLogsForTag("WubaRN").stream().anyMatch(l -> l.msg.contains("actiontype= RN_ready")));
        List<String> recorded = new ArrayList<>();
        // The manager is initialised again with a handler that captures every statistics call as
        // "key page [values]".
        new WubaRNManager.Initiater().setAppshort("5857").setWubaRNConfig(new RNCollegeConfig())
                .setStatisticsHandler((key, page, values) -> recorded.add(key + " " + page + " " + Arrays.toString(values)))
                .init(app);
        // controller still holds the 921 page, which was not destroyed, so the marks are recorded
        // for bundle 921.
        CollegeRNFragment fragment = controller.get().getCurrentRNFragment();
        fragment.statistics("Buz_fetch_start", 1000);
        fragment.statistics("Buz_fetch_end", 1350);
        fragment.statistics("Buz_page_display", 1500);
        // The fetch time is end minus start: 1350 - 1000 = 350.
        assertTrue(recorded.toString(), recorded.contains("RN Buz_fetch_end [921, 350]"));
        // The render time is measured from the fetch end: 1500 - 1350 = 150.
        assertTrue(recorded.toString(), recorded.contains("RN Buz_page_display [921, 150]"));
    }
}
