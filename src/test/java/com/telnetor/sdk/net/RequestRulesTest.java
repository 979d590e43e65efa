/*
 * Drives PaySDKNetCenter and its helpers against the stub PayServer. Each test needs the request
 * key that the Before method builds by creating AnyPage. getInfo sends one request and waits until
 * the UI callback has written into outcome. The URL rewrite and the cookie parsing are checked
 * directly, and GetEntrustInfo's parsing is fed an answer through onResult without any request.
 */
package com.telnetor.sdk.net;

import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.core.base.NetConfig;
import com.telnetor.sdk.core.base.PaySDKNetCenter;
import com.telnetor.sdk.core.request.GetEntrustInfo;
import com.telnetor.sdk.logic.base.BaseActivity;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.okhttp.CookieUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stubs.pay.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The request layer's rules: where requests go, the PPU cookie header, and what the callbacks get
 * for HTTP errors, no answer, and answers that are not encrypted with the request key.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest extends PaySdkTest {

    /** Any SDK page: its onCreate builds the request key */
    public static class AnyPage extends BaseActivity {
    }

    /**
     * Holds the request id on success, or the code and message on failure. A check after the first
     * in a test clears it beforehand, otherwise getInfo's wait would end at once.
     */
    private final HashMap<String, String> outcome = new HashMap<>();

    private final IRequestUICallBack callback = new IRequestUICallBack() {
        @Override
        public void onUIThreadSuccess(String requestID, Object result, HashMap extra) {
            outcome.put("success", requestID);
        }

        @Override
        public void onUIThreadFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
            outcome.put("code", errorCode);
            outcome.put("message", errorMsg);
        }
    };

    @Before
    public void buildTheKey() {
        Robolectric.buildActivity(AnyPage.class).create();
    }

    private void getInfo() {
        ParamsArrayList body = new ParamsArrayList();
        body.addString("userId", "user-1");
        PaySDKNetCenter.getInstance().getInfo("getinfo", "RequestRulesTest", body, callback);
        await("callback", () -> !outcome.isEmpty());
    }

    @Test
    public void requestsGoToTheConfiguredPayCenterWithTheCookie() {
        // With the jiuyetong.pay property the stub set, the host is swapped for the stub's url and
        // the path is kept. Without the property, the url is returned unchanged. The property is
        // set again so the later request reaches the stub.
        assertEquals(server.url + "appservice/getinfo", NetConfig.getUrl("https://paycenter.58.com/appservice/getinfo"));
        System.clearProperty("jiuyetong.pay");
        assertEquals("https://paycenter.58.com/appservice/getinfo", NetConfig.getUrl("https://paycenter.58.com/appservice/getinfo"));
        server.applySystemProperties();

        // From a cookie string, the PPU pair is sent as the request's PPU and the other pair is
        // returned by getCookie. A string with no pairs is kept whole as the PPU.
        CookieUtils.setPpu("PPU=token-1;www58com=web-1");
        assertEquals("web-1", CookieUtils.getCookie());
        getInfo();
        assertEquals("getinfo", outcome.get("success"));
        PayServer.Request request = server.requests("appservice/getinfo").get(0);
        assertEquals("token-1", request.ppu);
        assertEquals("user-1", request.get("userId"));
        CookieUtils.setPpu("plain-token");
        assertEquals("plain-token", CookieUtils.getPpu());
    }

    @Test
    public void failuresReachTheCallbackWithTheirCodes() throws Exception {
        server.failHttp("appservice/getinfo", 404);
        getInfo();
        assertEquals("404", outcome.get("code"));

        // an answer not encrypted with the request key cannot be read
        outcome.clear();
        // Changing CONFIG before the call makes the answer unreadable, which is reported as 10002
        // with the parse-error message. The key is built again afterwards.
        NetConfig.CONFIG = NetConfig.CONFIG.replace('p', 'x');
        getInfo();
        assertEquals("10002", outcome.get("code"));
        assertEquals("数据解析异常！", outcome.get("message"));
        buildTheKey();

        // nobody answers
        outcome.clear();
        // A stopped stub gives no answer at all. This reaches onUIThreadFail with the code
        // IOException rather than an HTTP status.
        server.stop();
        getInfo();
        assertEquals("IOException", outcome.get("code"));
    }

    @Test
    public void entrustParametersAreSplitIntoPairs() {
        HashMap<String, Object> got = new HashMap<>();
        // onResult is called directly with a raw answer. entrustParam is split into pairs put into
        // extra: a repeated key keeps its last value, empty and bare keys map to an empty string,
        // and k=x=y keeps only x.
        new GetEntrustInfo(new IRequestCallBack() {
            @Override
            public void onSuccess(String requestID, Object result, HashMap extra) {
                got.putAll(extra);
            }

            @Override
            public void onFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
                got.put("fail", errorCode);
            }
        }).onResult("entrust", "{\"resCode\":\"0\",\"entrustParam\":\"appid=wx1&empty=&bare&k=x=y&appid=wx2\"}", null);
        assertEquals("wx2", got.get("appid"));
        assertEquals("", got.get("empty"));
        assertEquals("", got.get("bare"));
        assertEquals("x", got.get("k"));
        assertNull(got.get("fail"));

        got.clear();
        new GetEntrustInfo(new IRequestCallBack() {
            @Override
            public void onSuccess(String requestID, Object result, HashMap extra) {
                got.put("success", requestID);
            }

            @Override
            public void onFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
                got.put("fail", errorCode);
            }
        }).onResult("entrust", "{\"resCode\":\"0\",\"entrustParam\":\"\",\"resMsg\":\"无参数\"}", null);
        assertEquals("0", got.get("fail"));
        assertTrue(!got.containsKey("success"));
    }
}
