/*
 * Implements WeChat login authorization through the WeChat Open SDK. The context, app id and
 * pending callback are static, so every instance shares them and the latest constructor call sets
 * them. getWxApi lazily creates and registers an IWXAPI held only weakly, so after garbage
 * collection it is recreated and registered again; auth, checkInsert and openWXApp all go through
 * it.
 */
package com.dortefen.loginsdk.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dortefen.loginsdk.base.log.SLog;
import com.dortefen.loginsdk.thirdapi.wxauth.IWXAuth;

import java.lang.ref.WeakReference;

public class WXAuthImpl implements IWXAuth {

    private static final String TAG = "WXAuth";

    private static Context context = null;
    private static WeakReference sWxApi = null;
    private static String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Holds the callback of the latest auth call; package-private so other classes in this package
     * can read it.
     */
    static IWXAuth.Callback callback = null;

    public WXAuthImpl(Context appContext, String appId) {
        APP_ID = appId;
        // Only the application context is kept, so the static field holds no activity.
        context = appContext.getApplicationContext();
    }

    static IWXAPI getWxApi() {
        try {
            if (context == null) {
                SLog.d(TAG, "context == null");
                return null;
            }
            if (sWxApi == null || sWxApi.get() == null) {
                IWXAPI wxApi = WXAPIFactory.createWXAPI(context, APP_ID);
                wxApi.registerApp(APP_ID);
                sWxApi = new WeakReference(wxApi);
            }
            return (IWXAPI) sWxApi.get();
        } catch (Exception e) {
            e.printStackTrace();
            SLog.d(TAG, "getWxApi() , wxApi create exception ", e);
            return null;
        }
    }

    @Override
    public void auth(String state, IWXAuth.Callback authCallback) {
        SLog.d(TAG, "auth() , state = " + state);
        // When the API cannot be created, the caller gets result 2 at once with an empty string
        // and its state, and the stored callback is left unchanged.
        if (getWxApi() == null) {
            SLog.d(TAG, "auth() , wxApi is null ");
            authCallback.onResult(2, "", state);
            return;
        }
        callback = authCallback;
        WXAuthActivity.startAuth(context, state);
    }

    @Override
    public boolean checkInsert() {
        try {
            IWXAPI wxApi = getWxApi();
            // Any failure, including an exception from the SDK, counts as not installed.
            if (wxApi == null || !wxApi.isWXAppInstalled()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getOpenId() {
        return APP_ID;
    }

    @Override
    public boolean openWXApp() {
        try {
            IWXAPI wxApi = getWxApi();
            if (wxApi == null || !wxApi.openWXApp()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
