/*
 * Base for service providers that run inside a host activity and report back through callbacks.
 * onCreate must come first: it stores the activity, the callbacks and the RequestProviderBean
 * taken from the map, and every callback helper reads that bean. For platform "web" the helpers
 * report only when a call id is set, and success or failure then tells the delegate the call
 * finished; other platforms always report, with no finish notice. The lifecycle hooks are empty
 * here for subclasses to fill.
 */
package com.dortefen.mobile.middle.mis.base.route.serviceprovider;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class AbsServiceProvider implements FakeActivityDelegate {
    /**
     * Map key under which onCreate expects the RequestProviderBean.
     */
    public static final String REQUEST_PROVIDER = "requestBean";

    protected Activity activity;
    protected RequestProviderBean requestProviderBean;
    protected IRequestCallBack requestCallBack;
    protected DelegateCallBack delegateCallBack;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> map, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        this.activity = context;
        this.requestCallBack = callBack;
        if (isRequestProvider(map)) {
            requestProviderBean = (RequestProviderBean) map.get(REQUEST_PROVIDER);
        } else {
            // A missing, null or wrongly typed entry under REQUEST_PROVIDER fails here, before the
            // delegate callback is stored.
            throw new IllegalArgumentException("the map data for this must have set requestBean");
        }

        this.delegateCallBack = delegateCallBack;
    }

    @Nullable
    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void init() {

    }

    @Nullable
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    protected void callbackSuccess(HashMap map) {
        // platform defaults to an empty string, so anything not exactly "web" takes the else
        // branch.
        if (requestProviderBean.platform.equals("web")) {
            if (!isHasCallID()) {
                return;
            }
            requestCallBack.onSuccess(getRequestId(), null, map);
            finish();
        } else {
            requestCallBack.onSuccess(getRequestId(), null, map);
        }
    }

    protected void callbackProgress(HashMap map) {
        if (requestProviderBean.platform.equals("web")) {
            if (!isHasCallID()) {
                return;
            }
            // A progress report leaves the call open; success or failure finishes it.
            requestCallBack.onProgress(getRequestId(), null, map);
        } else {
            requestCallBack.onProgress(getRequestId(), null, map);
        }
    }

    protected void callbackFail(int errorCode, String msg) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("code", errorCode);
        error.put("message", msg);
        // serializeNulls keeps the message key even when msg is null, giving "message":null in the
        // JSON.
        String resultStr = new GsonBuilder().serializeNulls().create().toJson(error);
        if (requestProviderBean.platform.equals("web")) {
            if (!isHasCallID()) {
                return;
            }
            requestCallBack.onFail(requestProviderBean.callId, "ERROR", resultStr, null);
            finish();
        } else {
            requestCallBack.onFail(requestProviderBean.callId, "ERROR", resultStr, null);
        }
    }

    protected void finish() {
        // Without a delegate callback, web calls still report their result but nothing is told the
        // call ended.
        if (delegateCallBack == null) {
            return;
        }
        delegateCallBack.onCallFinish(requestProviderBean.callId);
    }

    private boolean isRequestProvider(HashMap<Object, Object> map) {
        return map != null && map.get(REQUEST_PROVIDER) != null && map.get(REQUEST_PROVIDER) instanceof RequestProviderBean;
    }

    private boolean isHasCallID() {
        return requestProviderBean != null && !TextUtils.isEmpty(requestProviderBean.callId);
    }

    private String getRequestId() {
        if (isHasCallID()) {
            return requestProviderBean.callId;
        } else {
            // The empty string lets non-web callbacks report even without a call id.
            return "";
        }
    }
}
