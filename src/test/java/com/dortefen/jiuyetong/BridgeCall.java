/*
 * Drives a route provider inside a Robolectric test and records what it reports back. call
 * resolves the path, builds the request and hands this same object to the provider as both
 * callback interfaces. It then drains the main looper so that replies posted there arrive before
 * it returns. Each public field stays null until its callback fires, so tests poll these fields
 * when the reply comes from a worker thread.
 */
package com.dortefen.jiuyetong;

import android.app.Activity;
import android.os.Looper;

import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.google.gson.JsonParser;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls a "college://" route as a web page's bridge call reaches it: Router.build(path)
 * .navigation(activity) gives the provider, which gets onCreate with a "web" RequestProviderBean
 * under "requestBean" and reports through the callbacks.
 */
public class BridgeCall implements IRequestCallBack, DelegateCallBack {
    /**
     * Set by onSuccess along with success; null means no success reply has arrived yet.
     */
    public String successId;
    public HashMap<?, ?> success;
    /**
     * The three fail fields are set together by onFail.
     */
    public String failId;
    public String failStatus;
    public String failMessage;
    public String finishedId;
    /**
     * Stays null when the path resolves to nothing; call then returns without sending any request.
     */
    public FakeActivityDelegate provider;

    public static BridgeCall call(Activity activity, String path, String paramsJson) {
        BridgeCall call = new BridgeCall();
        // The cast assumes every route used with this helper resolves to a FakeActivityDelegate;
        // any other provider type throws ClassCastException here.
        call.provider = (FakeActivityDelegate) Router.build(path).navigation(activity);
        if (call.provider == null) {
            return call;
        }
        RequestProviderBean bean = new RequestProviderBean();
        bean.platform = "web";
        // Every call uses this same id, so the id fields show only that a callback fired, not
        // which call it answered.
        bean.callId = "call-1";
        // A null paramsJson leaves params null; otherwise the text is parsed into a Gson
        // JsonElement, and malformed JSON throws here.
        bean.params = paramsJson == null ? null : JsonParser.parseString(paramsJson);
        HashMap<Object, Object> data = new HashMap<>();
        data.put("requestBean", bean);
        call.provider.onCreate(activity, data, call, call);
        // Runs the main-thread work the provider posted during onCreate; replies produced on other
        // threads can still land after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    @Override
    public void onSuccess(String callId, Object presenter, HashMap data) {
        successId = callId;
        success = data;
    }

    /**
     * Progress reports are ignored; nothing is recorded for them.
     */
    @Override
    public void onProgress(String callId, Object presenter, HashMap data) {
    }

    @Override
    public void onFail(String callId, String status, String message, HashMap data) {
        failId = callId;
        failStatus = status;
        failMessage = message;
    }

    @Override
    public void onCallFinish(String callId) {
        finishedId = callId;
    }
}
