/*
 * Stores login preferences in two SharedPreferences files: strings go AES-encrypted into one,
 * while ints, longs and booleans go unencrypted into the other. Reading a string that exists only
 * in the plain file migrates it by encrypting it into the encrypted file and removing the plain
 * copy. Every method catches and logs exceptions, so readers get their default and writers drop
 * the write on failure. Both files are opened from LoginSetting.appContext, which must be set
 * before any call.
 */
package com.dortefen.loginsdk.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.utils.crypto.AesUtil;

/**
 * SP文件存储工具类，封装了具体的存储方式，内部进行管理，比如不同类型的存储隔离等
 * 字符串加密存储，其余类型普通存储
 */
public class SpStrategyUtil {
    private static final String TAG = "SpStrategyUtil";
    /**
     * 普通存储的文件名
     */
    private static final String PREFS_NAME = "wuba_loginParams";//普通存储
    /**
     * 加密存储的文件名
     */
    private static final String ENCRYPTED_PREFS_NAME = "wuba_encrypt_loginParams";//加密存储
    private static final String ENCRYPT_KEY = "YOUR_AES_KEY_16B";//加密存储的key

    private static SharedPreferences.Editor getEditor() {
        return getPlainPrefs().edit();
    }

    private static SharedPreferences.Editor getEncryptedEditor() {
        return getEncryptedPrefs().edit();
    }

    private static SharedPreferences getEncryptedPrefs() {
        return LoginSetting.appContext.getSharedPreferences(ENCRYPTED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPlainPrefs() {
        return LoginSetting.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        try {
            // A key present in the encrypted file wins even if the plain file also has it. An
            // empty stored value or a failed decryption returns the caller's default.
            if (getEncryptedPrefs().contains(key)) {
                String value = getEncryptedPrefs().getString(key, "");
                if (!TextUtils.isEmpty(value)) {
                    String decrypted = AesUtil.decrypt(value, ENCRYPT_KEY);
                    if (decrypted == null) {
                        LOGGER.d(TAG, "getString:aesDecryptString failed; key == " + key);
                    } else {
                        defaultValue = decrypted;
                    }
                }
            } else {
                //普通存储中的值迁移到加密存储
                String value = getPlainPrefs().getString(key, "");
                // Only non-empty plain values are migrated; an empty or missing plain value
                // returns the default and leaves both files untouched.
                if (!TextUtils.isEmpty(value)) {
                    saveString(key, value);
                    defaultValue = value;
                }
            }
        } catch (Exception e) {
            LOGGER.log("getString-err", e);
        }
        return defaultValue;
    }

    public static void saveString(String key, String value) {
        try {
            // An empty or null value is saved as "" without encryption, so a later getString sees
            // it as empty and returns the default.
            if (TextUtils.isEmpty(value)) {//value为空，直接保存到加密文件
                getEncryptedEditor().putString(key, "").apply();
            } else {//保存到加密文件
                String encrypted = AesUtil.encrypt(value, ENCRYPT_KEY);
                // If encryption yields nothing, the encrypted file is left unchanged, yet the
                // plain entry below is still removed.
                if (!TextUtils.isEmpty(encrypted)) {
                    getEncryptedEditor().putString(key, encrypted).apply();
                } else {
                    LOGGER.d(TAG, "saveString:aesEncryptString failed;" +
                            "key == " + key);
                }
            }
            //删除普通存储中的该项
            SharedPreferences prefs = getPlainPrefs();
            // Removing the plain copy after each string save leaves the encrypted file as the only
            // source for that key.
            if (prefs.contains(key)) {
                getEditor().remove(key).apply();
            }
        } catch (Exception e) {
            LOGGER.log("saveString-err", e);
        }
    }

    /**
     * Non-string values are never encrypted or migrated; they live only in the plain file.
     */
    public static void saveInt(String key, int value) {
        try {
            getEditor().putInt(key, value).apply();
        } catch (Exception e) {
            LOGGER.log("saveInt-err", e);
        }
    }

    public static void saveLong(String key, long value) {
        try {
            getEditor().putLong(key, value).apply();
        } catch (Exception e) {
            LOGGER.log("saveLong-err", e);
        }
    }

    public static void saveBoolean(String key, boolean value) {
        try {
            getEditor().putBoolean(key, value).apply();
        } catch (Exception e) {
            LOGGER.log("saveBoolean-err", e);
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            defaultValue = getPlainPrefs().getInt(key, defaultValue);
        } catch (Exception e) {
            LOGGER.log("getInt-err", e);
        }
        return defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        try {
            defaultValue = getPlainPrefs().getLong(key, defaultValue);
        } catch (Exception e) {
            LOGGER.log("getLong-err", e);
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            defaultValue = getPlainPrefs().getBoolean(key, defaultValue);
        } catch (Exception e) {
            LOGGER.log("getBoolean-err", e);
        }
        return defaultValue;
    }

    /**
     * Removes the key from both files, since a string may sit in either one depending on whether
     * it was migrated.
     */
    public static void remove(String key) {
        try {
            getEditor().remove(key).apply();
            getEncryptedEditor().remove(key).apply();
        } catch (Exception e) {
            LOGGER.log("remove-err", e);
        }
    }

}
