/*
 * Maps each piece of login and profile state to a fixed preference key and forwards reads and
 * writes to SpStrategyUtil, so strings are stored encrypted and numbers and booleans plainly.
 * Getters supply the defaults callers rely on: empty strings for text, false for most flags, -1
 * for gender and login type, 0 for the biometric count, and true for the sync flag. Head image
 * URLs pass through UrlHelper.convertUrl both when saved and when read. Raw accessors accept
 * caller-chosen keys, which share the same two files as the named keys.
 */
package com.dortefen.loginsdk.userinfo;

import android.text.TextUtils;

import com.dortefen.loginsdk.utils.UrlHelper;

/**
 * 用户信息存储入口
 */
public class UserInfoStore {

    private static final String PPU_KEY = "ppu";
    private static final String USER_GENDER_KEY = "user_gender";
    private static final String USER_NAME_KEY = "USERNAME";
    private static final String NICK_NAME_KEY = "NICKNAME";
    private static final String USER_ID_KEY = "USERID";
    private static final String USER_BIND_HEAD_KEY = "bind_head";
    private static final String USER_BIND_TEL_KEY = "loginsdk_bind_tel";
    private static final String USER_BIND_WX_KEY = "loginsdk_bind_wx";
    private static final String USER_BIND_QQ_KEY = "loginsdk_bind_qq";
    private static final String USER_BIND_SINA_KEY = "bind_sina";
    private static final String USER_PHONE_KEY = "user_phone";
    private static final String USER_FINGER_SUPPORT_STATE_KEY = "user_finger_support_state";
    private static final String MOBILE_FINGER_SUPPORT_STATE_KEY = "mobile_finger_support_state";
    private static final String IS_LOGIN_KEY = "ISLOGIN";
    private static final String WUBA_GANJI_UNIQUEID_KEY = "wubaganji_uniqueid";
    public static final String IMEI_KEY = "imei";
    public static final String DEVICE_ID_KEY = "device_id";
    private static final String LOGIN_DEVICE_ID = "login_device_id";
    private static final String LOGIN_TYPE = "loginType";
    private static final String OPEN_BIOMETRIC_COUNT = "open_biometric_count";
    /**
     * 状态信息
     */
    private final static String STATE_NEED_SYNC = "state_need_sync";
    private static final String TICKET_KEY = "ticket";
    private static final String REMEMBER_PHONE_KEY = "remember_userphone";


    private static final String FINANCE_MOBILE_KEY = "finance_user_phone";

    private static final String HOME_FINANCE_LOGIN_KEY = "home_finance_login";

    /***************************************个人信息start*************************************************************/
    public static int getGender() {
        // Returns -1 when no gender was saved, the same value clearBasicInfo writes.
        return getInt(USER_GENDER_KEY, -1);
    }


    public static String getUserPhone() {
        // Empty both when nothing was saved and after clearBasicInfo.
        return getStringOrDefault(USER_PHONE_KEY, "");
    }

    public static boolean isMobileFingerSupport() {
        return getBoolean(MOBILE_FINGER_SUPPORT_STATE_KEY, false);
    }

    public static String getUserId() {
        return getStringOrDefault(USER_ID_KEY, "");
    }

    public static String getUserName() {
        return getStringOrDefault(USER_NAME_KEY, "");
    }

    public static String getRememberPhone() {
        return getStringOrDefault(REMEMBER_PHONE_KEY, "");
    }

    public static String getNickname() {
        return getStringOrDefault(NICK_NAME_KEY, "");
    }

    public static String getBindHead() {
        // An empty stored value comes back as null rather than "", unlike the other string
        // getters; a non-empty one is converted again on read.
        final String value = getStringOrDefault(USER_BIND_HEAD_KEY, "");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return UrlHelper.convertUrl(value);
    }

    public static boolean isBindSina() {
        return getBoolean(USER_BIND_SINA_KEY, false);
    }

    public static boolean isBindQq() {
        return getBoolean(USER_BIND_QQ_KEY, false);
    }

    public static boolean isBindTel() {
        return getBoolean(USER_BIND_TEL_KEY, false);
    }

    public static boolean isBindWx() {
        return getBoolean(USER_BIND_WX_KEY, false);
    }

    public static String getTicket() {
        return getStringOrDefault(TICKET_KEY, "");
    }

    public static String getDeviceId() {
        return getStringOrDefault(DEVICE_ID_KEY, "");
    }

    /**
     * Starts at 0 when nothing was saved.
     */
    public static int getOpenBiometricCount() {
        return getInt(OPEN_BIOMETRIC_COUNT, 0);
    }


    public static void setRememberPhone(String phone) {
        saveString(REMEMBER_PHONE_KEY, phone);
    }

    public static void setGender(int gender) {
        saveInt(USER_GENDER_KEY, gender);
    }

    public static void setUserName(String username) {
        saveString(USER_NAME_KEY, username);
    }

    public static void setNickname(String nickname) {
        saveString(NICK_NAME_KEY, nickname);
    }

    public static void setImei(String imei) {
        saveString(IMEI_KEY, imei);
    }

    public static void setDeviceId(String deviceId) {
        saveString(DEVICE_ID_KEY, deviceId);
    }

    public static void setLoginDeviceId(String loginDeviceId) {
        saveString(LOGIN_DEVICE_ID, loginDeviceId);
    }

    public static void setFingerSupport(boolean fingerSupport) {
        saveBoolean(USER_FINGER_SUPPORT_STATE_KEY, fingerSupport);
    }

    public static void setBindHead(String bindHead) {
        // Empty values are saved as is; non-empty URLs are converted before saving, so the stored
        // form has already passed through convertUrl once.
        if (TextUtils.isEmpty(bindHead)) {
            saveString(USER_BIND_HEAD_KEY, bindHead);
        } else {
            saveString(USER_BIND_HEAD_KEY, UrlHelper.convertUrl(bindHead));
        }
    }

    public static void setBindSina(boolean bindSina) {
        saveBoolean(USER_BIND_SINA_KEY, bindSina);
    }

    public static void setBindQq(boolean bindQq) {
        saveBoolean(USER_BIND_QQ_KEY, bindQq);
    }

    public static void setBindTel(boolean bindtel) {
        saveBoolean(USER_BIND_TEL_KEY, bindtel);
    }

    public static void setBindWx(boolean bindWx) {
        saveBoolean(USER_BIND_WX_KEY, bindWx);
    }

    /**
     * Reads only the stored flag and does not look at tickets.
     */
    public static boolean isLogin() {
        return getBoolean(IS_LOGIN_KEY, false);
    }

    public static void setLogin(boolean islogin) {
        saveBoolean(IS_LOGIN_KEY, islogin);
    }

    public static void setUserPhone(String userphone) {
        saveString(USER_PHONE_KEY, userphone);
    }

    /**
     * Unlike LoginInfoManager.setUserId, this writes empty values too, which clearLoginInfo uses
     * to blank the id.
     */
    public static void setUserId(String userid) {
        saveString(USER_ID_KEY, userid);
    }

    public static void setTicket(String ticket) {
        saveString(TICKET_KEY, ticket);
    }

    public static void setMobileFingerSupport(boolean mobileFingerSupportState) {
        saveBoolean(MOBILE_FINGER_SUPPORT_STATE_KEY, mobileFingerSupportState);
    }

    public static String getUniqueId() {
        return getStringOrDefault(WUBA_GANJI_UNIQUEID_KEY, "");
    }

    public static void setUniqueId(String wubaganji_uniqueid) {
        saveString(WUBA_GANJI_UNIQUEID_KEY, wubaganji_uniqueid);
    }

    /**
     * The key is an inline literal rather than a constant, so getCookieId must keep the same
     * literal.
     */
    public static void setCookieId(String cookieId) {
        saveString("cookie_id_58", cookieId);
    }

    public static String getCookieId() {
        return getStringOrDefault("cookie_id_58","");
    }

    public static void setOpenBiometricCount(int value) {
        saveInt(OPEN_BIOMETRIC_COUNT, value);
    }

    /**
     * Returns -1 when no login type was saved.
     */
    public static int getLoginType() {
        return getInt(LOGIN_TYPE, -1);
    }

    public static void setLoginType(int value) {
        saveInt(LOGIN_TYPE, value);
    }

    public static String getFinanceUserPhone() {
        return getStringOrDefault(FINANCE_MOBILE_KEY, "");
    }

    public static boolean isFingerSupport() {
        return getBoolean(USER_FINGER_SUPPORT_STATE_KEY, false);
    }

    /**
     * getFlag and setFlag keep any boolean under a caller-chosen key in the plain file; a key
     * equal to one of the named constants here reads and overwrites that value.
     */
    public static boolean getFlag(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public static void setFlag(String key, boolean value) {
        saveBoolean(key, value);
    }

    /**
     * Defaults to true, so before setNeedSync(false) is ever called this reports that a sync is
     * needed.
     */
    public static boolean isNeedSync() {
        return getBoolean(STATE_NEED_SYNC, true);
    }

    public static void setNeedSync(boolean needSync) {
        saveBoolean(STATE_NEED_SYNC, needSync);
    }

    public static String getImei() {
        return getStringOrDefault(IMEI_KEY, "");
    }


    public static String getPpu() {
        return getStringOrDefault(PPU_KEY, "");
    }

    public static void setPpu(String ppu) {
        saveString(PPU_KEY, ppu);
    }

    public static String getLoginDeviceId() {
        return getStringOrDefault(LOGIN_DEVICE_ID, "");
    }

    public static void setHomeFinanceLogin(String value) {
        saveString(HOME_FINANCE_LOGIN_KEY, value);
    }


    /**
     * Returns "" when the key is missing, its value is empty or it can't be decrypted.
     */
    public static String getString(String key) {
        return getStringOrDefault(key, "");
    }


    /**
     * Goes through the encrypted string path, so caller-chosen keys are encrypted like the named
     * ones.
     */
    public static void putString(String key, String value) {
        saveString(key, value);
    }

    /**
     * Removes the key from both the plain and the encrypted file.
     */
    public static void removeValue(String key) {
        SpStrategyUtil.remove(key);
    }

    //下面都是封装了SpStrategyUtil的内容

    public static String getStringOrDefault(String key, String defaultValue) {
        // Missing keys, empty stored strings and decrypt failures all yield defaultValue.
        return SpStrategyUtil.getString(key, defaultValue);
    }

    public static void saveString(String key, String value) {
        SpStrategyUtil.saveString(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return SpStrategyUtil.getInt(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        SpStrategyUtil.saveInt(key, value);
    }

    public static void saveBoolean(String key, boolean value) {
        SpStrategyUtil.saveBoolean(key, value);
    }

    public static long getLong(String key, long defaultValue) {
        return SpStrategyUtil.getLong(key, defaultValue);
    }

    public static void saveLong(String key, long value) {
        SpStrategyUtil.saveLong(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return SpStrategyUtil.getBoolean(key, defaultValue);
    }
}
