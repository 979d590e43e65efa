/*
 * Gathers the steps the weblib tests repeat: getting a provider from the router and calling it
 * with a RequestProviderBean, and opening WebActivity from the intent the openWeb provider starts.
 * It also posts a message through the page's AndroidInterface object, follows an address through
 * the WebViewClient, and reads the last script sent back to the page. post, navigate and start
 * idle the main looper before returning, so callers see the effect of work those steps posted.
 */
package com.valmevio.weblib;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.valmevio.weblib.service.WebAppInterface;
import com.valmevio.weblib.ui.WebActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of weblib do as a page or as the app's native callers do. */
final class WebPages {

    private WebPages() {
    }

    static void idle() {
        // Runs the tasks now due on the main looper's shadow; helpers and tests call it after any
        // step that posts work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A provider from the router, as HomeNavigation and the bridge get it. */
    static FakeActivityDelegate provider(String route, Activity context) {
        // Throws ClassCastException if the route yields anything other than a
        // FakeActivityDelegate.
        return (FakeActivityDelegate) Router.build(route).navigation(context);
    }

    /** Calls a provider as native code does: params in a RequestProviderBean under "requestBean". */
    static void call(String route, Activity host, String platform, String callId, String paramsJson, IRequestCallBack callBack) {
        FakeActivityDelegate delegate = provider(route, host);
        // The route is the failure message, so a route with no provider is named in the report.
        assertNotNull(route, delegate);
        RequestProviderBean bean = new RequestProviderBean();
        bean.service = "";
        bean.method = "";
        bean.platform = platform;
        bean.callId = callId;
        // The params text is parsed into a Gson tree, so it must be valid JSON.
        bean.params = JsonParser.parseString(paramsJson);
        HashMap<Object, Object> data = new HashMap<>();
        data.put("requestBean", bean);
        delegate.onCreate(host, data, callBack, null);
    }

    /** Opens a page through college://web/openWeb from a plain host activity; returns it set up. */
    static ActivityController<WebActivity> open(String url, String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject params = new JsonObject();
        params.addProperty("url", url);
        params.addProperty("title", title);
        // No callback and no callId: openWeb is checked by the activity it starts, read from the
        // host just below.
        call("college://web/openWeb", host, "native", null, params.toString(), null);
        // Takes the intent off the host's queue of started activities.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("openWeb started nothing", started);
        return start(started);
    }

    static ActivityController<WebActivity> start(Intent intent) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity up to resumed; the idle that follows runs work it posted,
        // such as the first page load.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** What the page's script sends: AndroidInterface.postMessage(encodeURIComponent(JSON)). */
    static void post(WebActivity page, String target, String action, String dataJson, String identifier) throws Exception {
        // Built by string concatenation, so target, action and identifier must hold no quote or
        // backslash, and dataJson must itself be a JSON value; target t, action a, data {"k":1}
        // and identifier i1 give {"target":"t","action":"a","data":{"k":1},"identifier":"i1"}.
        String message = "{\"target\":\"" + target + "\",\"action\":\"" + action + "\",\"data\":" + dataJson
                + ",\"identifier\":\"" + identifier + "\"}";
        WebAppInterface bridge = (WebAppInterface) shadowOf(page.mWebView).getJavascriptInterface("AndroidInterface");
        assertNotNull("no AndroidInterface on the page", bridge);
        bridge.postMessage(URLEncoder.encode(message, "UTF-8"));
        idle();
    }

    /** A college:// address the page navigates to, the bridge's other way in. */
    static boolean navigate(WebActivity page, String url) {
        boolean handled = shadowOf(page.mWebView).getWebViewClient().shouldOverrideUrlLoading(page.mWebView, url);
        idle();
        return handled;
    }

    static String lastScript(WebActivity page) {
        return shadowOf(page.mWebView).getLastEvaluatedJavascript();
    }

    /**
     * Groups one and two stop at the first closing quote, while group three runs greedily to the
     * final "')", so quotes inside the data stay in it; DOTALL lets the data span lines.
     */
    private static final Pattern CALLBACK =
            Pattern.compile("^javascript:window\\.JSBridge\\.Callback\\('(.*?)','(.*?)','(.*)'\\)$", Pattern.DOTALL);

    /** The page's last answer, window.JSBridge.Callback(identifier, status, data), as three strings. */
    static String[] lastAnswer(WebActivity page) {
        String script = lastScript(page);
        assertNotNull("nothing was sent to the page", script);
        Matcher m = CALLBACK.matcher(script);
        if (!m.matches()) {
            throw new AssertionError("not a bridge answer: " + script);
        }
        // Undoes the escaped quotes in the data: Callback('i1','0','{\"k\":1}') gives i1, 0 and
        // {"k":1}.
        return new String[]{m.group(1), m.group(2), m.group(3).replace("\\\"", "\"").replace("\\'", "'")};
    }

    static JsonObject lastAnswerData(WebActivity page) {
        // Fails unless the answer's data is a JSON object.
        return JsonParser.parseString(lastAnswer(page)[2]).getAsJsonObject();
    }
}
