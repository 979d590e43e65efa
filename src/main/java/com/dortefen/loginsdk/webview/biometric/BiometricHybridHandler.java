/*
 * Answers the web page's biometric bridge requests. It reports whether the device can use
 * biometrics, reads a user's stored biometric record, and opens, verifies or closes biometric
 * login. Each path ends by replying through the BaseBridgeHandler, either with sendResponse and a
 * JSON string or with sendResult and a code and message. The info query continues asynchronously
 * through UserBiometricCallback and then BiometricTypeCallback, which call back into
 * sendBiometricResult to build the final reply.
 */
package com.dortefen.loginsdk.webview.biometric;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.biometric.BiometricCloser;
import com.dortefen.loginsdk.biometric.BiometricPresenter;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.webview.bridge.BaseBridgeHandler;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricHybridHandler {

    private static final String TAG = "BiometricHybridLogic";

    /**
     * Replaced on every biometricOperate call, so only the latest presenter is held.
     */
    private BiometricPresenter presenter;

    /**
     * Works like getBiometricSupport, but when a user is logged in it also attaches that user's
     * stored biometric records, found through two chained lookups.
     */
    public void getBiometricInfo(WNBridgeRequest request, final BaseBridgeHandler handler) {
        // first tells whether biometrics are usable; when true, second holds the biometric type as
        // a decimal string, otherwise the reason they are unusable.
        Pair<Boolean, String> ifPair = BiometricPresenter.canDoBiometric();
        boolean isSupport = (boolean) ifPair.first;
        if (isSupport) {
            try {
                String secondData = ifPair.second;
                // A non-numeric type string throws here, and the catch answers -1 instead of
                // building the support JSON; for example "2" gives type 2 with code 0 and an empty
                // message.
                int biometricType = Integer.parseInt(secondData);
                queryAndCallbackSupport(biometricType, 0, "", true, request, handler);
            } catch (Exception e) {
                LOGGER.d(TAG, "getBiometricInfo:", e);
                handler.sendResult(request, -1, "当前设备不支持");
            }
        } else {
            String msg = ifPair.second;
            LOGGER.d(TAG, "getBiometricInfo:", msg);
            // An unsupported device still gets the normal reply, with type 0 and code -1, so the
            // page receives the reason in msg.
            queryAndCallbackSupport(0, -1, msg, true, request, handler);
        }
    }

    /**
     * Same checks as getBiometricInfo, but it never looks up user data, so the reply holds only
     * biometric_support_data.
     */
    public void getBiometricSupport(@NonNull WNBridgeRequest request, final BaseBridgeHandler handler) {
        Pair<Boolean, String> ifPair = BiometricPresenter.canDoBiometric();
        boolean isSupport = (boolean) ifPair.first;
        if (isSupport) {
            try {
                String secondData = ifPair.second;
                int biometricType = Integer.parseInt(secondData);
                queryAndCallbackSupport(biometricType, 0, "", false, request, handler);
            } catch (Exception e) {
                LOGGER.d(TAG, "getBiometricSupport:", e);
                handler.sendResult(request, -1, "当前设备不支持");
            }
        } else {
            String msg = ifPair.second;
            LOGGER.d(TAG, "getBiometricSupport:", msg);
            queryAndCallbackSupport(0, -1, msg, false, request, handler);
        }
    }

    /**
     * Replies with one stored biometric record for the userId param; fingerSceneId selects the
     * scene and defaults to 1.
     */
    public void getUserBiometric(@NonNull WNBridgeRequest request, final BaseBridgeHandler handler) {
        String userId = null;
        if (request.hasParams("userId")) {
            userId = request.getStringParams("userId");
        }
        int fingerScene = 1;
        if (request.hasParams("fingerSceneId")) {
            fingerScene = request.getIntParams("fingerSceneId");
        }
        // A missing or empty userId skips the lookup and answers -4.
        if (!TextUtils.isEmpty(userId)) {
            BiometricDataStore.getInstance().getUserBiometric(userId, fingerScene, new ICallback<UserBiometricBean>() {
                @Override
                public void call(UserBiometricBean userBiometricBean) {
                    if (userBiometricBean != null) {
                        JSONObject jsonObject = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);

                            JSONObject userBiometricBeanObject = new JSONObject();
                            // The bean writes its own fields into this nested object, which is
                            // placed under data.user_biometric_data next to code 0.
                            userBiometricBean.encode(userBiometricBeanObject);
                            dataObject.put("user_biometric_data", userBiometricBeanObject);
                            jsonObject.put("data", dataObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent even if a put failed, in which case the JSON can lack some keys.
                        handler.sendResponse(request, jsonObject.toString());
                    } else {
                        // No record for this user and scene gives -1.
                        handler.sendResult(request, -1, "没有相关数据");
                    }
                }
            });
        } else {
            handler.sendResult(request, -4, ErrorCode.getErrorMsg(-4));
        }
    }

    /**
     * Decides whether the reply needs user data: only the info path with a non-empty user id and a
     * logged-in client starts the lookup chain; every other case replies at once with only the
     * support data.
     */
    private void queryAndCallbackSupport(int biometricType, int code, String msg, boolean isGetInfo, final WNBridgeRequest request, final BaseBridgeHandler handler) {
        if (isGetInfo) {
            String userId = LoginClient.getUserID();
            LOGGER.d(TAG, "callbackSupport:userId :" + userId);
            if (TextUtils.isEmpty(userId) || !LoginClient.isLogin()) {
                sendBiometricResult(biometricType, code, msg, null, null, request, handler);
            } else {
                // Scene 1 lookup; its callback runs the scene 2 lookup, and only that second
                // callback sends the reply, so nothing is sent from here.
                LoginClient.getUserBiometricByUid(userId, 1, new UserBiometricCallback(this, userId, biometricType, code, msg, request, handler));
            }
        } else {
            sendBiometricResult(biometricType, code, msg, null, null, request, handler);
        }
    }

    /**
     * Package-private so the callback classes can finish a request. It builds code, msg and a data
     * object holding biometric_support_data plus any user or pay data given; for example type 2,
     * code 0, an empty msg and two null objects give code 0, msg empty and data with only
     * biometric_support_data of type 2.
     */
    final void sendBiometricResult(int biometricType, int code, String msg, JSONObject userData, JSONObject payData, final WNBridgeRequest request, final BaseBridgeHandler handler) {
        JSONObject isSupportObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            isSupportObject.put("type", biometricType);
            dataObject.put("biometric_support_data", isSupportObject);
            if (userData != null) {
                dataObject.put("user_biometric_data", userData);
            }
            if (payData != null) {
                dataObject.put("pay_biometric_data", payData);
            }
            jsonObject.put("code", code);
            jsonObject.put("data", dataObject);
            jsonObject.put("msg", msg);
            // The reply is sent inside the try, so after a JSON failure the page receives only the
            // -1 result from the catch.
            handler.sendResponse(request, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendResult(request, -1, "设备暂不支持");
        }
    }

    /**
     * operate picks the action: 0 opens, 1 verifies, 2 closes, and a missing or other value
     * answers -4. token and openToken are passed on as given, and fingerSceneId defaults to scene
     * 1.
     */
    public void biometricOperate(@NonNull WNBridgeRequest request, final BaseBridgeHandler handler) {
        int operate = -1;
        int type = -1;
        String validate = null;
        String openValidate = null;
        int scene = 1;
        if (request.hasParams("operate")) {
            operate = request.getIntParams("operate");
        }
        if (request.hasParams("type")) {
            type = request.getIntParams("type");
        }
        if (request.hasParams("token")) {
            validate = request.getStringParams("token");
        }
        if (request.hasParams("openToken")) {
            openValidate = request.getStringParams("openToken");
        }
        if (request.hasParams("fingerSceneId")) {
            scene = request.getIntParams("fingerSceneId");
        }

        // Built from the bridge handler's activity on every call, including close and invalid
        // operate values, which do not use it.
        presenter = new BiometricPresenter(handler.getActivity(), true);
        if (operate == 0) {
            presenter.biometricOpen(scene, type, validate, null, new ICallback<PassportCommonBean>() {
                @Override
                public void call(PassportCommonBean passportCommonBean) {
                    // The login-guide flag is set only for a non-null successful result, before
                    // replying; the reply goes out either way.
                    if (passportCommonBean != null && passportCommonBean.isSucc()) {
                        UserCenter.getUserInstance().setLoginGuideBiometric(true);
                    }
                    sendResultToH5(request, handler, passportCommonBean);
                }

                @Override
                public void error(Throwable e) {
                    // A failure in any of the three actions answers -1 with an action-specific
                    // message, after the base error handling runs.
                    super.error(e);
                    handler.sendResult(request, -1, "开启失败");
                }
            });
        } else if (operate == 1) {
            // openToken is used only by verification.
            presenter.biometricVerify(scene, 1, validate, openValidate, null, new ICallback<PassportCommonBean>() {
                @Override
                public void call(PassportCommonBean passportCommonBean) {
                    sendResultToH5(request, handler, passportCommonBean);
                }

                @Override
                public void error(Throwable e) {
                    super.error(e);
                    handler.sendResult(request, -1, "验证失败");
                }
            });
        } else if (operate == 2) {
            // Closing uses the currently logged-in user id, not a request parameter.
            String userid = LoginClient.getUserID();
            LOGGER.d(TAG, "biometricOperate:userid" + userid);
            BiometricCloser biometricCloser = new BiometricCloser();
            biometricCloser.closeBiometric(1, scene, userid, null, new ICallback<PassportCommonBean>() {
                @Override
                public void call(PassportCommonBean passportCommonBean) {
                    sendResultToH5(request, handler, passportCommonBean);
                }

                @Override
                public void error(Throwable e) {
                    super.error(e);
                    handler.sendResult(request, -1, "关闭失败");
                }
            });
        } else {
            LOGGER.d(TAG, "biometricOperate:参数匹配不上，参数非法");
            handler.sendResult(request, -4, ErrorCode.getErrorMsg(-4));
        }
    }

    /**
     * Forwards the result's raw JSON when present; otherwise builds a minimal object with code and
     * msg from the bean. bean must be non-null, since getJsonResult is called on it directly.
     */
    private void sendResultToH5(@NonNull WNBridgeRequest request, BaseBridgeHandler handler, PassportCommonBean bean) {
        String json = bean.getJsonResult();
        if (TextUtils.isEmpty(json)) {
            LOGGER.d(TAG, "callBackH5: json is null");
            JSONObject object = new JSONObject();
            try {
                object.put("code", bean.getCode());
                object.put("msg", bean.getMsg());
                json = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If building the fallback failed, json is still the empty or null value taken from the
        // bean.
        handler.sendResponse(request, json);
    }

}
