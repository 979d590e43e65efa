/*
 * Holds the login SDK's process-wide settings in static fields: server URLs, app identifiers,
 * protocol lists per platform, request extra params and the login, guest and privacy flags.
 * Callers write values through the setters during setup and read them anywhere afterwards. The
 * flags, version and config are volatile, so a write made on one thread is seen by the next read
 * on another. The extra params are guarded by a private lock and handed out only as copies.
 * Protocol lists sit in a concurrent map. Leaving guest mode is the one setter with a side effect:
 * it starts the last init step with the stored config.
 */
package com.dortefen.loginsdk.login;

import android.content.Context;
import android.os.Bundle;

import com.dortefen.loginsdk.external.ILoginBusiness;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.init.LastInitProcessor;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.ProtocolBean;
import com.dortefen.loginsdk.utils.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginSetting {

    public final static String logTag = "WubaSetting";
    public static Context appContext;

    /**
     * Starts as the production host, or the value of the system property when one is set.
     * setEnvironment may overwrite it.
     */
    public static String passportUrl = System.getProperty("jiuyetong.login.passport", "https://passport.loginhost.example/");

    /**
     * Filled lazily by getBaseUrl from passportUrl. It stays null until that first call.
     */
    public static String baseUrl;

    public static String appId = "demoapp-android";

    public static String bizPath = "demo";

    public static String cookieDomain = ".loginhost.example";
    public static volatile Bundle extras;

    /**
     * Protocols per platform; each set replaces the cached list with a new copy.
     */
    private static final ConcurrentHashMap<String, ArrayList<ProtocolBean>> protocolCache = new ConcurrentHashMap<>(3);

    private static boolean thirdLoginViewShown = true;
    public static String specialTip = null;
    public static String gatewayLoginAppId = null;
    public static String brandName = "示例应用";

    public static String configAppId = "";

    public static String productId = "";

    public static ArrayList<String> authLoginAppIds = new ArrayList<>();
    public static boolean loginRelyOnUserInfo = false;

    /**
     * Replaced as a whole or merged into, always under lock. Readers get a copy.
     */
    private static Map<String, String> extraParams = new HashMap<>();
    private static final Object lock = new Object();

    /**
     * These flags are volatile so that a write on one thread is seen by the next read on another.
     */
    private static volatile boolean loggedIn = false;
    private static volatile boolean privacyToastPending = true;
    private static volatile boolean guestMode = true;

    private static volatile int version;
    private static volatile LoginSdk.LoginConfig loginConfig;
    private static ILoginBusiness loginBusiness;

    public static ArrayList<ProtocolBean> getProtocols(String platform) {
        return protocolCache.get(platform);
    }

    /**
     * Returns true only for a platform that has a non-empty list. Because setProtocols never
     * stores an empty one, this in practice means any stored entry.
     */
    public static boolean hasProtocols(String platform) {
        if (!protocolCache.containsKey(platform)) {
            return false;
        }
        return protocolCache.get(platform) != null && protocolCache.get(platform).size() > 0;
    }

    public static void setSpecialTip(String specialTip) {
        LoginSetting.specialTip = specialTip;
    }

    public static int getVersion() {
        return version;
    }

    public static void setThirdLoginViewShown(boolean thirdLoginViewShown) {
        LoginSetting.thirdLoginViewShown = thirdLoginViewShown;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean isPrivacyToastPending() {
        return privacyToastPending;
    }

    public static boolean isSocialEntranceAllowed() {
        // True only when the third-party login view is shown and the SDK is not in guest mode.
        return thirdLoginViewShown && !isGuestMode();
    }

    public static boolean isGuestMode() {
        return guestMode;
    }

    /**
     * Null or empty input is ignored, so this method cannot clear a platform's existing entry.
     */
    public static void setProtocols(String platform, ArrayList<ProtocolBean> protocols) {
        if (protocols == null || protocols.size() <= 0) {
            return;
        }
        // A new list is stored, so lists already handed to readers are never modified.
        protocolCache.put(platform, new ArrayList<ProtocolBean>(protocols));
    }

    public static LoginSdk.LoginConfig getLoginConfig() {
        return loginConfig;
    }

    /**
     * Transitions traced: true to false launches the init step; false to false and false to true
     * do not. The launch uses whatever config is stored at that moment, which stays null until
     * setLoginConfig is called.
     */
    public static void setGuestMode(boolean guestMode) {
        // Launch only when guest mode ends
        boolean needInit = LoginSetting.guestMode && !guestMode;
        LoginSetting.guestMode = guestMode;
        if (needInit) {
            LastInitProcessor.launch(getLoginConfig());
        }
    }

    /**
     * The copy is taken under the lock, so callers can iterate it while other threads replace or
     * add params.
     */
    public static Map<String, String> getExtraParams() {
        Map<String, String> map;
        synchronized (lock) {
            map = new HashMap<>(extraParams);
        }
        return map;
    }

    public static void setPrivacyToastPending(boolean privacyToastPending) {
        LoginSetting.privacyToastPending = privacyToastPending;
    }

    public static void setLoginRelyOnUserInfo(boolean loginRelyOnUserInfo) {
        LoginSetting.loginRelyOnUserInfo = loginRelyOnUserInfo;
    }

    public static ILoginBusiness getLoginBusiness() {
        return loginBusiness;
    }

    /**
     * The result is resolved once from passportUrl and then cached. A later setEnvironment does
     * not change it unless baseUrl is set back to null first.
     */
    public static String getBaseUrl() {
        if (baseUrl == null) {
            baseUrl = UrlHelper.resolveUrl(passportUrl);
        }
        return baseUrl;
    }

    public static void setAuthLoginAppIds(ArrayList<String> ids) {
        // Null or empty input keeps the current ids; otherwise the same list is cleared and
        // refilled.
        if (ids == null || ids.size() <= 0) {
            return;
        }
        authLoginAppIds.clear();
        authLoginAppIds.addAll(ids);
    }

    /**
     * Replaces the extend params; null clears them.
     */
    public static void setReqExtendParams(Map<String, String> params) {
        synchronized (lock) {
            extraParams = params != null ? new HashMap<>(params) : new HashMap<String, String>();
        }
    }

    /**
     * Merges into the current map. Keys that already exist are overwritten by the new values.
     */
    public static void addExtraParams(Map<String, String> params) {
        synchronized (lock) {
            extraParams.putAll(params);
        }
    }

    /**
     * Any value other than offline or integrated, null included, selects the production URL, which
     * honours the system property in the same way as the field's initial value.
     */
    public static void setEnvironment(LoginSdk.Environment environment) {
        if (environment == LoginSdk.Environment.ENVIRONMENT_OFFLINE) {
            LOGGER.d("WubaSetting", "当前环境：线下");
            passportUrl = "https://passporttest.loginhost-test.example/";
        } else if (environment == LoginSdk.Environment.ENVIRONMENT_INTEGRATED) {
            LOGGER.d("WubaSetting", "当前环境：集成");
            passportUrl = "https://passportintegrate.loginhost.example/";
        } else {
            LOGGER.d("WubaSetting", "当前环境：线上");
            passportUrl = System.getProperty("jiuyetong.login.passport", "https://passport.loginhost.example/");
        }
    }

    public static void setLoginBusiness(ILoginBusiness business) {
        LoginSetting.loginBusiness = business;
    }

    public static void setLoggedIn(boolean loggedIn) {
        LoginSetting.loggedIn = loggedIn;
    }

    public static void setVersion(int version) {
        LoginSetting.version = version;
    }

    public static void setLoginConfig(LoginSdk.LoginConfig config) {
        loginConfig = config;
    }
}
