package com.valmevio.collegernimpl.kit.rnbridge;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.rn.WubaRNTrigger;
import com.valmevio.pushapi.events.PushMessageArrivedEvent;
import com.valmevio.pushapi.events.PushNotificationClickedEvent;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.RNTestSupport;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import stubs.rn.RNBundleServer;
import stubs.tools.UploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: native modules called as a bundle calls them. The bridge modules of collegernimpl hand
 * "college://" calls to the router and answer JS; the support modules do what they say.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {

    private static final String PROTOCOL = "{\"bundleId\":\"910\",\"params\":{\"jobId\":7,\"from\":\"list\"}}";

    @BeforeClass
    public static void server() throws Exception {
        RNTestSupport.startServer();
        System.setProperty(UploadServer.PROPERTY, UploadServer.start());
        RNBundleServer.publish("910", 1, "register 910 模块页\n"
                + "call WBRCTBridgeManager.postMessage({\"target\":\"rn\",\"action\":\"getProtocol\",\"data\":{}})\n"
                + "call WBRCTBridgeManager.postMessage({\"target\":\"nope\",\"action\":\"missing\"})\n"
                + "call WBRCTBridgeManager.postMessage({\"action\":\"no target\"})\n"
                + "call RCTWBHttpClientHeader.commonHeader()\n"
                + "call AsyncStorageModule.multiSet([[\"city\",\"北京\"],[\"page\",\"910\"]])\n"
                + "call AsyncStorageModule.multiGet([\"city\",\"page\",\"none\"])\n"
                + "on page_close call RCTWBFinishPage.finish()\n", null);
    }

    /** The JSON after the entry's name, e.g. the arguments of "callback X.y [...]" (the first such entry). */
    private static JsonArray logged(CatalystInstanceImpl js, String prefix) {
        RNTestSupport.waitFor(prefix, () -> js.getJsLog().stream().anyMatch(e -> e.startsWith(prefix + " ")));
        String entry = js.getJsLog().stream().filter(e -> e.startsWith(prefix + " ")).findFirst().get();
        return JsonParser.parseString(entry.substring(prefix.length() + 1)).getAsJsonArray();
    }

    @Test
    public void modulesAnswerTheBundle() throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        intent.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, "910");
        intent.putExtra(CollegeActivity.EXTRA_CONFIG_PROTOCOL, PROTOCOL);
        ActivityController<CollegeActivity> controller = Robolectric.buildActivity(CollegeActivity.class, intent).setup();
        CollegeRNFragment fragment = controller.get().getCurrentRNFragment();
        ViewGroup container = fragment.getView().findViewById(R.id.fragment_rn_container);
        RNTestSupport.waitFor("page shown", () -> RNTestSupport.shownText(container) != null);
        CatalystInstanceImpl js = RNTestSupport.catalyst(RNTestSupport.rootView(container).getReactInstanceManager().getCurrentReactContext());

        // WBRCTBridgeManager -> RNDataCenter -> RNBridgeProcessor -> router college://rn/getProtocol
        JsonObject protocol = JsonParser.parseString(logged(js, "resolve WBRCTBridgeManager.postMessage").get(0).getAsString()).getAsJsonObject();
        assertEquals("910", protocol.get("bundleId").getAsString());
        assertEquals("7", protocol.getAsJsonObject("params").get("jobId").toString());
        // a route the app does not have, and a call without a target, are rejected
        JsonArray rejected = logged(js, "reject WBRCTBridgeManager.postMessage");
        assertEquals("XXX接口在当前版本无法使用，请升级客户端版本", rejected.get(0).getAsJsonObject().get("message").getAsString());
        RNTestSupport.waitFor("format error", () -> js.getJsLog().contains("reject WBRCTBridgeManager.postMessage [{\"code\":\"EUNSPECIFIED\",\"message\":\"格式错误\"}]"));
        // a route that reports progress first (upload): the promise settles with the final result
        File upload = File.createTempFile("resume", ".pdf");
        Files.write(upload.toPath(), new byte[100 * 1024]);
        js.callNativeModule("WBRCTBridgeManager", "postMessage", "[{\"target\":\"upload\",\"action\":\"uploadFile\",\"data\":{\"path\":\"" + upload + "\",\"fileName\":\"resume.pdf\"}}]");
        RNTestSupport.waitFor("upload answer", () -> js.getJsLog().stream().anyMatch(e -> e.contains("taskId") || e.contains("serverUrl")));
        assertTrue(js.getJsLog().toString(), js.getJsLog().stream().anyMatch(e -> e.startsWith("resolve WBRCTBridgeManager.postMessage") && e.contains("serverUrl")));

        // HTTP header: the common headers as JSON, without Accept-Encoding
        assertEquals("{}", logged(js, "callback RCTWBHttpClientHeader.commonHeader").get(0).getAsString());

        // async storage: set, then get in order, a missing key as null
        assertTrue(logged(js, "callback AsyncStorageModule.multiSet").get(0).isJsonNull());
        assertEquals("[null,[[\"city\",\"北京\"],[\"page\",\"910\"],[\"none\",null]]]", logged(js, "callback AsyncStorageModule.multiGet").toString());
        js.callNativeModule("AsyncStorageModule", "multiRemove", "[[\"city\"]]");
        js.callNativeModule("AsyncStorageModule", "getAllKeys", "[]");
        assertEquals("[null,[\"page\"]]", logged(js, "callback AsyncStorageModule.getAllKeys").toString());

        // initial params: type 2|4 gives the HTTP header and the jump protocol of the page
        js.callNativeModule("WBInitialParams", "obtainInitialParams", "[6]");
        JsonObject initial = logged(js, "callback WBInitialParams.obtainInitialParams").get(0).getAsJsonObject();
        assertEquals("{}", initial.get("WB_HTTP_HEAD").getAsString());
        assertTrue(initial.get("WB_JUMPER").getAsString(), initial.get("WB_JUMPER").getAsString().startsWith("{\"content\":{\"pagetype\":\"RN\"")
                && initial.get("WB_JUMPER").getAsString().contains("\"bundleid\":\"910\""));

        // carrier page: JS ends the native loading
        fragment.showLoading();
        RNTestSupport.waitFor("loading", () -> RNTestSupport.visible(fragment.getView().findViewById(R.id.fragment_rn_loading)));
        js.callNativeModule("WBCarrierPage", "dismissDelayLoading", "[]");
        RNTestSupport.waitFor("content again", () -> RNTestSupport.visible(container));

        // prefetch outside debug mode answers 701 at once, without a request
        js.callNativeModule("WBPreFetchBusinessModule", "prefetchData", "[\"" + RNBundleServer.url + "/prefetch/jobs\"]");
        assertEquals(701, logged(js, "callback WBPreFetchBusinessModule.prefetchData").get(0).getAsJsonObject().get("statusCode").getAsInt());

        // preload: the page's bundle (the trigger's, whatever id JS passes) is fetched in its new version for next time
        RNBundleServer.publish("910", 2, "register 910 模块页 v2\n", null);
        js.callNativeModule("WBPreloadModule", "applyPreload", "[\"910\"]");
        assertEquals("0", logged(js, "callback WBPreloadModule.applyPreload").get(0).getAsJsonObject().get("state").getAsString());
        assertTrue(new File(controller.get().getFilesDir(), "opt_rn/910/index.android.2.bundle").exists());
        assertEquals("模块页", RNTestSupport.shownText(container));

        // push events reach the RN page in front (RNLifeCycle): a message under its action, a click as notificationClick
        SystemServer.postEvent(new PushMessageArrivedEvent("rn", "jobUpdate", "{\"jobId\":7}"));
        RNTestSupport.waitFor("push message", () -> js.getJsLog().contains(
                "event jobUpdate {\"target\":\"rn\",\"action\":\"jobUpdate\",\"data\":\"{\\\"jobId\\\":7}\"}"));
        SystemServer.postEvent(new PushNotificationClickedEvent("rn", "", "{}"));
        RNTestSupport.waitFor("push click", () -> js.getJsLog().stream().anyMatch(e -> e.startsWith("event notificationClick {")));

        // events reach JS; the page's listener finishes the page through RCTWBFinishPage
        WubaRNTrigger.get(fragment).emitEvent2JS("page_close", null);
        RNTestSupport.waitFor("event", () -> js.getJsLog().contains("event page_close null"));
        RNTestSupport.waitFor("finished", () -> controller.get().isFinishing());
        assertTrue(js.getJsLog().contains("event view_resume null"));
        controller.pause().stop().destroy();

        // back on a loaded page goes to JS; no JS listener handles hardwareBackPress, so JS asks for
        // the default and CollegeActivity finishes
        Intent again = new Intent(ApplicationProvider.getApplicationContext(), CollegeActivity.class);
        again.putExtra(CollegeActivity.EXTRA_BUNDLE_ID, "900");
        ActivityController<CollegeActivity> back = Robolectric.buildActivity(CollegeActivity.class, again).setup();
        CollegeRNFragment second = back.get().getCurrentRNFragment();
        ViewGroup page = second.getView().findViewById(R.id.fragment_rn_container);
        RNTestSupport.waitFor("page shown", () -> RNTestSupport.shownText(page) != null);
        assertFalse(second.isBackBtnEnable());
        CatalystInstanceImpl pageJs = RNTestSupport.catalyst(RNTestSupport.rootView(page).getReactInstanceManager().getCurrentReactContext());
        back.get().onBackPressed();
        // no JS listener handles hardwareBackPress: JS asks for the default, CollegeActivity finishes
        RNTestSupport.waitFor("back event", () -> pageJs.getJsLog().contains("event hardwareBackPress null"));
        RNTestSupport.waitFor("finished", () -> back.get().isFinishing());
    }
}
