/*
 * Runs the two QR login network calls, init and auth, through PassportRequests and reports each
 * outcome to the UI action registered under its own key. Each outcome is delivered as a Pair of a
 * success flag and a PassportCommonBean, and success means the bean's code is 0. A network error
 * becomes a new bean with code -135, and no action is called while activityValid() is false. Init
 * and auth results go to different keys, so a screen can handle the two steps separately.
 */
package com.dortefen.loginsdk.qr;

import android.app.Activity;
import android.util.Pair;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginRxBasePresenter;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.utils.ErrorCode;

/**
 * qr auth view model
 */
public class QRAuthPresenter extends LoginRxBasePresenter {

    private final String TAG = "QRAuthPresenter";

    /**
     * Key used by addInitAction and requestQRInit; it must differ from the auth key so the two
     * results reach different actions.
     */
    private final int ACTION_KEY_INIT_FINISHED = 11;

    private final int ACTION_KEY_AUTH_FINISHED = 12;

    /**
     * Holds only the most recent request, because each requestQR call overwrites it.
     */
    private WuBaRequest<PassportCommonBean> request ;

    public QRAuthPresenter(Activity activity) {
        setActivity(activity);
    }

    @SuppressWarnings("SameParameterValue")
    public void addAuthAction(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        addActionWith(ACTION_KEY_AUTH_FINISHED, action);
    }

    /**
     * add qr init to activity result action
     */
    public void addInitAction(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        addActionWith(ACTION_KEY_INIT_FINISHED, action);
    }

    /**
     * 扫码请求
     */
    public void requestQRAuth(String authSchema, String token) {
        // exec starts the request; exactly one of onError or onSuccess then builds the Pair for
        // the auth action.
        request = PassportRequests.requestQRAuth(authSchema, token, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    LOGGER.d(TAG, "onRequestException:" + e.getMessage());
                }
                // The message comes from ErrorCode for -135, unlike the init path, which sets a
                // fixed text.
                String msg = ErrorCode.getErrorMsg(-135);
                //网络请求异常
                PassportCommonBean commonBean = new PassportCommonBean();
                commonBean.setCode(-135);
                commonBean.setMsg(msg);
                // Skipped when the activity is no longer valid, so a late response does not reach
                // a closed screen.
                if(activityValid()) {
                    callActionWith(ACTION_KEY_AUTH_FINISHED, new Pair<>(false, commonBean));
                }
            }

            @Override
            public void onSuccess(PassportCommonBean passportCommonBean) {
                if(activityValid()) {
                    // Any nonzero code is still delivered, with false and the server's own bean,
                    // so the action can show that code and message.
                    if (passportCommonBean.getCode() == 0) {
                        callActionWith(ACTION_KEY_AUTH_FINISHED, new Pair<>(true, passportCommonBean));
                    } else {
                        // 后台接口返回异常,需要给出接口状态码，接口信息
                        callActionWith(ACTION_KEY_AUTH_FINISHED, new Pair<>(false, passportCommonBean));
                    }
                }
            }
        }).exec();
    }

    /**
     * 扫码成功后,获取扫码json
     */
    public void requestQRInit(String authSchema, String token) {
        // Same flow as requestQRAuth, but results go to the init key and the error path uses a
        // fixed message.
        request = PassportRequests.requestQRInit(authSchema, token, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    LOGGER.d(TAG, "onRequestException:", e);
                }
                //网络请求异常
                PassportCommonBean commonBean = new PassportCommonBean();
                commonBean.setCode(-135);
                commonBean.setMsg("无法获取授权信息，本次授权失败,您可以再试一次");
                if(activityValid()) {
                    callActionWith(ACTION_KEY_INIT_FINISHED, new Pair<>(false, commonBean));
                }
            }

            @Override
            public void onSuccess(PassportCommonBean passportCommonBean) {
                if(activityValid()) {
                    if (passportCommonBean.getCode() == 0) {
                        callActionWith(ACTION_KEY_INIT_FINISHED, new Pair<>(true, passportCommonBean));
                    } else {
                        // 后台接口返回异常,需要给出接口状态码，接口信息
                        callActionWith(ACTION_KEY_INIT_FINISHED, new Pair<>(false, passportCommonBean));
                    }
                }
            }
        }).exec();
    }
}
