/*
 * Started by startAuth with a state string, or reopened by WeChat with the answer. onCreate first
 * lets the WeChat API handle the intent, and if it holds an answer, onResp runs. Otherwise it
 * checks that WeChat is installed and sends a SendAuth request with scope snsapi_userinfo and the
 * state. Each result goes through deliver, which takes the static WXAuthImpl callback, clears it
 * so it fires at most once, passes the code and state, and finishes the page.
 */
package com.dortefen.loginsdk.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortefen.loginsdk.base.log.SLog;
import com.dortefen.loginsdk.thirdapi.wxauth.IWXAuth;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Asks WeChat for an authorization (SendAuth) and receives its answer, which WeChat delivers to
 * this page. The answer goes to WXAuthImpl's callback: 0 with the code, 1 cancelled, 2 failed,
 * 4 WeChat not installed.
 */
public class WXAuthActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXAuthActivity";
    private static final String EXTRA_STATE = "wx_auth_state";
    private String state;

    static void startAuth(Context context, String state) {
        Intent intent = new Intent(context, WXAuthActivity.class);
        intent.putExtra(EXTRA_STATE, state);
        // NEW_TASK lets startAuth be called from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = getIntent().getStringExtra(EXTRA_STATE);
        IWXAPI api = WXAuthImpl.getWxApi();
        // An intent carrying a WeChat answer is handled here and reported through onResp, so the
        // request is not sent again.
        if (api != null && api.handleIntent(getIntent(), this)) {
            return;
        }
        if (api == null || !api.isWXAppInstalled()) {
            SLog.d(TAG, "WeChat is not installed");
            deliver(4, "");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        // A failed send reports 2 at once; a successful one leaves the page open until WeChat
        // answers.
        if (!api.sendReq(req)) {
            deliver(2, "");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        IWXAPI api = WXAuthImpl.getWxApi();
        // A new intent the API cannot handle ends the flow as failed.
        if (api == null || !api.handleIntent(intent, this)) {
            deliver(2, "");
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // Keeps the state from the start intent when WeChat's answer has none.
            if (auth.state != null) {
                state = auth.state;
            }
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                deliver(0, auth.code);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                deliver(1, "");
            } else {
                deliver(2, "");
            }
        } else {
            deliver(2, "");
        }
    }

    private void deliver(int resultCode, String code) {
        IWXAuth.Callback callback = WXAuthImpl.callback;
        // Cleared before the call, so a second deliver from this or a later page finds no
        // callback.
        WXAuthImpl.callback = null;
        if (callback != null) {
            callback.onResult(resultCode, code, state);
        }
        finish();
    }
}
