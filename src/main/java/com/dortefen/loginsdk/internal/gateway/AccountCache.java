/*
 * Keeps the carrier gateway state for one-tap login and runs the carrier calls. A single
 * AccountCache holds the gateway app id and the bean of the last successful prefetch, and the
 * static PrefetchManager fills that bean through OneTapGateway. The app id must be set and privacy
 * granted before prefetch, because prefetch sends the app id and answers with code -1 without
 * privacy. Prefetch gives a masked number and a session id, and fetch exchanges that session id
 * for login data. clearCache resets both cached results but keeps the app id and the privacy flag.
 * Every result reaches its callback on the main thread.
 */
package com.dortefen.loginsdk.internal.gateway;

import android.text.TextUtils;

import com.carrier.onetap.OneTapGateway;
import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.GatewayInfoBean;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.userinfo.UserInfoStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps of the carrier gateway (one-tap login): the last prefetched number and the
 * gateway app id. The carrier is asked only after the user granted privacy.
 */
public class AccountCache {
    private static final AccountCache instance = new AccountCache();
    private static final PrefetchManager prefetchManager = new PrefetchManager();
    /**
     * Static and false by default, so the carrier is asked nothing until setPrivacyGranted(true)
     * is called.
     */
    private static volatile boolean privacyGranted;

    private volatile String gatewayAppId;
    private volatile GatewayInfoBean gatewayInfo;

    public static AccountCache getInstance() {
        return instance;
    }

    public static PrefetchManager getPrefetchManager() {
        return prefetchManager;
    }

    public static void setPrivacyGranted(boolean granted) {
        privacyGranted = granted;
    }

    /**
     * True when privacy is granted and the carrier can give the number of this SIM.
     */
    public static boolean isGatewayLoginAvailable() {
        // Guest mode rules out gateway login even when privacy is granted and the carrier check
        // passes.
        return privacyGranted && !LoginSetting.isGuestMode() && OneTapGateway.isAvailable(LoginSetting.appContext);
    }

    /**
     * True when a phone is remembered from an earlier login on this device.
     */
    public static boolean hasAccount() {
        // Reads only the stored phone and does not ask the carrier.
        return !TextUtils.isEmpty(UserInfoStore.getRememberPhone());
    }

    public static void clearCache() {
        instance.gatewayInfo = null;
        prefetchManager.gatewayResult = null;
    }

    /**
     * Sends "-1" as the code when there is no bean.
     */
    public static void reportGatewayTiming(long actionId, long millis, String stage, GatewayInfoBean bean) {
        ActionLogBuilder.create(actionId)
                .put("stage", stage)
                .put("time", String.valueOf(millis))
                .put("code", bean != null ? String.valueOf(bean.getCode()) : "-1")
                .send();
    }

    public void setGatewayAppId(String appId) {
        gatewayAppId = appId;
    }

    public String getGatewayAppId() {
        return gatewayAppId;
    }

    public GatewayInfoBean getGatewayInfo() {
        return gatewayInfo;
    }

    /**
     * The carrier of the last prefetched number, 0 when none.
     */
    public int getGatewayType() {
        // Reads the field once so a concurrent clearCache cannot null it between the check and the
        // use.
        GatewayInfoBean info = gatewayInfo;
        return info != null ? info.getOperator() : 0;
    }

    /**
     * The masked number of the last prefetch, "" when none.
     */
    public String getPhoneNumber() {
        GatewayInfoBean info = gatewayInfo;
        // Returns "" both when nothing has been prefetched and when the cached bean has no phone.
        return info != null && info.getPhone() != null ? info.getPhone() : "";
    }

    /**
     * Asks the carrier: prefetch gives the masked number, fetch the login data for it. Results reach
     * the callbacks on the main thread.
     */
    public static class PrefetchManager {
        /**
         * Set only by a prefetch with code 0, to its masked number.
         */
        private volatile String gatewayResult;

        public String getGatewayResult() {
            return gatewayResult;
        }

        public void prefetchPhoneInfo(final LoginClient.IGatewayCallBack callBack) {
            // Without privacy there is no carrier call, but the callback is still answered with
            // code -1.
            if (!privacyGranted) {
                deliver(callBack, new GatewayInfoBean(-1, "未同意隐私政策"));
                return;
            }
            OneTapGateway.prefetch(LoginSetting.appContext, instance.gatewayAppId, new OneTapGateway.Callback() {
                @Override
                public void onResult(int code, String msg, int operator, String maskedPhone, String sessionId, String token) {
                    GatewayInfoBean bean = new GatewayInfoBean(code, msg);
                    bean.setOperator(operator);
                    bean.setPhone(maskedPhone);
                    bean.setSessionId(sessionId);
                    // Only a code-0 result replaces the cache; a failed prefetch is delivered
                    // while the earlier cached bean stays.
                    if (code == 0) {
                        instance.gatewayInfo = bean;
                        gatewayResult = maskedPhone;
                    }
                    deliver(callBack, bean);
                }
            });
        }

        public void fetchPhoneInfo(final GatewayInfoBean prefetchBean, final LoginClient.IGatewayCallBack callBack) {
            if (prefetchBean == null || prefetchBean.getCode() != 0) {
                deliver(callBack, new GatewayInfoBean(-1, "未获取到本机号码"));
                return;
            }
            // Uses the session id of the prefetch, so fetch needs a prefetch bean with code 0.
            OneTapGateway.getToken(LoginSetting.appContext, instance.gatewayAppId, prefetchBean.getSessionId(), new OneTapGateway.Callback() {
                @Override
                public void onResult(int code, String msg, int operator, String maskedPhone, String sessionId, String token) {
                    GatewayInfoBean bean = new GatewayInfoBean(code, msg);
                    bean.setOperator(operator);
                    // The phone comes from the prefetch bean, and the masked phone passed to this
                    // callback is not used.
                    bean.setPhone(prefetchBean.getPhone());
                    bean.setSessionId(sessionId);
                    bean.setData(token);
                    if (code == 0) {
                        // For code 0, the session id, the data and the operator are bundled into a
                        // JSON object on the bean under the keys sessionid, gatewaydata and
                        // operator.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("sessionid", sessionId);
                            json.put("gatewaydata", token);
                            json.put("operator", operator);
                        } catch (JSONException ignored) {
                        }
                        bean.setGatewayJson(json);
                    }
                    deliver(callBack, bean);
                }
            });
        }

        /**
         * Prefetch and fetch in one go.
         */
        public void fetchGatewayInfo(final LoginClient.IGatewayCallBack callBack) {
            prefetchPhoneInfo(new LoginClient.IGatewayCallBack() {
                @Override
                public void onGatewayCallBack(GatewayInfoBean prefetchBean) {
                    // A failed or null prefetch is forwarded unchanged, so callBack gets one
                    // result either way.
                    if (prefetchBean == null || prefetchBean.getCode() != 0) {
                        deliver(callBack, prefetchBean);
                    } else {
                        fetchPhoneInfo(prefetchBean, callBack);
                    }
                }
            });
        }

        /**
         * A null callback drops the result; otherwise the result is posted to the main thread,
         * whatever thread the carrier answered on.
         */
        private void deliver(final LoginClient.IGatewayCallBack callBack, final GatewayInfoBean bean) {
            if (callBack == null) {
                return;
            }
            MainThreadExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.onGatewayCallBack(bean);
                }
            });
        }
    }
}
