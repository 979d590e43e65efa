package com.valmevio.weblib;

import com.google.gson.JsonObject;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.valmevio.weblib.ui.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: a page's bridge call reaches its college:// provider and the answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCallTest {

    private ActivityController<WebActivity> page;

    @After
    public void close() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void storageGetValueAnswersThePage() throws Exception {
        // Seeded before the page opens so storage/getValue has a value to return.
        DBStorage.getInstance().put("city", "北京");
        page = WebPages.open("http://127.0.0.1/index.html", "首页");

        WebPages.post(page.get(), "storage", "getValue", "{\"key\":\"city\"}", "cb_1");

        String[] answer = WebPages.lastAnswer(page.get());
        assertEquals("cb_1", answer[0]);
        assertEquals("success", answer[1]);
        JsonObject data = WebPages.lastAnswerData(page.get());
        assertEquals("北京", data.get("city").getAsString());
        // A successful answer carries code 0 next to the requested key.
        assertEquals(0, data.get("code").getAsInt());
    }

    @Test
    public void unknownRouteAnswersFailWithUpgradeMessage() throws Exception {
        page = WebPages.open("http://127.0.0.1/index.html", "首页");

        WebPages.post(page.get(), "nothing", "here", "{}", "cb_2");

        // An unknown route fails with a fixed upgrade message sent as plain text, not as JSON.
        assertArrayEquals(new String[]{"cb_2", "fail", "XXX接口在当前版本无法使用，请升级客户端版本"},
                WebPages.lastAnswer(page.get()));
    }

    @Test
    public void collegeAddressFromThePageIsServedLikePostMessage() throws Exception {
        DBStorage.getInstance().put("city", "上海");
        page = WebPages.open("http://127.0.0.1/index.html", "首页");

        // The query string carries the callback id and the URL-encoded JSON data; navigate
        // returning true means the page's navigation was taken as a bridge call.
        boolean handled = WebPages.navigate(page.get(), "college://storage/getValue?identifier=cb_3&data="
                + URLEncoder.encode("{\"key\":\"city\"}", "UTF-8"));

        assertTrue(handled);
        assertEquals("cb_3", WebPages.lastAnswer(page.get())[0]);
        assertEquals("上海", WebPages.lastAnswerData(page.get()).get("city").getAsString());
    }

    @Test
    public void webCallWithoutIdentifierGetsNoAnswer() throws Exception {
        page = WebPages.open("http://127.0.0.1/index.html", "首页");
        // The last script run in the page is the only evidence of an answer, so it is compared
        // before and after the call.
        String before = WebPages.lastScript(page.get());

        WebPages.post(page.get(), "storage", "getValue", "{\"key\":\"city\"}", "");

        assertEquals(before, WebPages.lastScript(page.get()));
    }

    @Test
    public void malformedMessagesFromThePageAreIgnored() throws Exception {
        page = WebPages.open("http://127.0.0.1/index.html", "首页");
        // The object the activity registered as the JavaScript interface "AndroidInterface" is the
        // entry point page script calls.
        com.valmevio.weblib.service.WebAppInterface bridge = (com.valmevio.weblib.service.WebAppInterface)
                org.robolectric.Shadows.shadowOf(page.get().mWebView).getJavascriptInterface("AndroidInterface");

        // A cut-off percent escape, a cut-off JSON object and an empty string must each be dropped
        // without ending the page.
        bridge.postMessage("%E4%B8");
        bridge.postMessage(URLEncoder.encode("{\"target\":", "UTF-8"));
        bridge.postMessage("");
        // Runs posted work so that any failure while handling those messages shows up before the
        // check.
        WebPages.idle();

        assertTrue(!page.get().isFinishing());
    }

    @Test
    public void providerFailureReachesThePageAsJson() throws Exception {
        page = WebPages.open("http://127.0.0.1/index.html", "首页");

        // An empty key makes the storage provider fail, and its error reaches the page as JSON
        // with code -1.
        WebPages.post(page.get(), "storage", "getValue", "{\"key\":\"\"}", "cb_4");

        String[] answer = WebPages.lastAnswer(page.get());
        assertEquals("fail", answer[1]);
        JsonObject error = com.google.gson.JsonParser.parseString(answer[2]).getAsJsonObject();
        assertEquals(-1, error.get("code").getAsInt());
        assertEquals("key is empty", error.get("message").getAsString());
    }

    @Test
    public void activityResultReachesItsCallAfterAPermissionResult() throws Exception {
        page = WebPages.open("http://127.0.0.1/index.html", "首页");
        WebPages.post(page.get(), "scanner", "openScanner", "{}", "cb_5");

        // The camera permission result, with request code 1, comes first; the scanner's activity
        // result, with request code 2, follows it and must still find the pending call cb_5.
        page.get().onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        page.get().onActivityResult(2, android.app.Activity.RESULT_CANCELED, null);
        WebPages.idle();

        assertArrayEquals(new String[]{"cb_5", "fail", "{\"code\":2,\"message\":\"用户取消扫描\"}"},
                WebPages.lastAnswer(page.get()));
    }

    @Test
    public void navBarOutsideAWebPageFails() {
        // A plain Activity, not a WebActivity, so there is no title bar for the nav bar route to
        // change.
        android.app.Activity plain = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final String[] failure = new String[2];
        // Calls the provider directly with a callback; onFail stores the call id and message into
        // the array.
        WebPages.call("college://app", plain, "web", "n_9", "{\"menu\":[],\"type\":\"vertical\"}",
                new com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack() {
                    @Override
                    public void onSuccess(String callId, Object presenter, java.util.HashMap data) {
                    }

                    @Override
                    public void onProgress(String callId, Object presenter, java.util.HashMap data) {
                    }

                    @Override
                    public void onFail(String callId, String status, String message, java.util.HashMap data) {
                        failure[0] = callId;
                        failure[1] = message;
                    }
                });

        // Checked right after the call returns, so onFail must already have run synchronously.
        assertEquals("n_9", failure[0]);
        JsonObject error = com.google.gson.JsonParser.parseString(failure[1]).getAsJsonObject();
        assertEquals(-1, error.get("code").getAsInt());
        assertEquals("非web界面不支持定制", error.get("message").getAsString());
    }
}
