/*
 * Stores app settings as typed values in one private SharedPreferences file, reached through
 * UIKitEnvi.globalContext. ClientConfig and UserConfig both delegate to the same private helpers,
 * so they write to the same file, a key set through one is visible through the other, and clear
 * wipes both. The runtime class of the value or default picks the typed getter or putter. The
 * global context must be set before any write, remove or clear.
 */
package com.android.gmacs.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GmacsConfig {

    /**
     * Both wrappers share one key namespace because they share one file.
     */
    public static final String KEY_LOGIN_STATUS = "login_status";
    private static final String LOCAL_NAME = "gmacs_share_data";
    public static final String KEY_SELECT_TALKS_STATUS = "selectTalksStatus";


    public static final String KEY_REAL_KEYBOARD_HEIGHT = "realKeyboardHeight";


    public static final String KEY_RECENT_EMOJI_LIST = "recent_emoji_list";

    public static class ClientConfig {


        public static final String KEY_PA_FUNCTION_CONFIG = "pa_function_config";


        /**
         * 从App个人配置方面获取配置的参数
         *
         * @param key          键
         * @param defaultValue 默认值
         * @return 值
         */
        @SuppressWarnings("unchecked")
        public static <T> T getParam(String key, T defaultValue) {
            // T is taken from the default, e.g. getParam(KEY_REAL_KEYBOARD_HEIGHT, 0) reads
            // through getInt and returns an Integer. The cast holds because the helper returns
            // either the default or a value of the default's type.
            return (T) getSharedValue(key, defaultValue);
        }

        /**
         * 将所有App个人配置方面的参数保存
         *
         * @param key   键
         * @param value 值
         */
        public static void setParam(String key, Object value) {
            putSharedValue(key, value);
        }

        public static void removeParam(String key) {
            removeSharedValue(key);
        }
    }


    /**
     * Behaves exactly like ClientConfig and reads and writes the same file.
     */
    public static class UserConfig {


        /**
         * 从App个人配置方面获取配置的参数
         *
         * @param key          键
         * @param defaultValue 默认值
         * @return 值
         */
        @SuppressWarnings("unchecked")
        public static <T> T getParam(String key, T defaultValue) {
            return (T) getSharedValue(key, defaultValue);
        }

        /**
         * 将所有App个人配置方面的参数保存
         *
         * @param key   键
         * @param value 值
         */
        public static void setParam(String key, Object value) {
            putSharedValue(key, value);
        }

        public static void removeParam(String key) {
            removeSharedValue(key);
        }
    }

    /**
     * 清除全部配置数据
     */
    public static void clear() {
        // apply empties the in-memory map at once and writes to disk in the background.
        UIKitEnvi.globalContext.getSharedPreferences(LOCAL_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * sharedPrefrence设置值，未知类型按String处理
     */
    private static void putSharedValue(String key, Object value) {

        // A null value is ignored and leaves any stored value in place, so removeParam is the way
        // to delete a key.
        if (value == null) {
            return;
        }
        Context context = UIKitEnvi.globalContext;
        SharedPreferences sp = context.getSharedPreferences(LOCAL_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String simpleName = value.getClass().getSimpleName();
        // Dispatch is on the simple class name, so a boxed 5 goes to putInt and true goes to
        // putBoolean. Any other class falls through to the String branch.
        switch (simpleName) {
            case "Boolean":
                editor.putBoolean(key, (Boolean) value);
                break;
            case "Integer":
                editor.putInt(key, (Integer) value);
                break;
            case "Float":
                editor.putFloat(key, (Float) value);
                break;
            case "Long":
                editor.putLong(key, (Long) value);
                break;
            case "String":
            default:
                editor.putString(key, (String) value);
                break;
        }

        // apply makes the new value visible to readers immediately and writes it to disk in the
        // background.
        editor.apply();
    }

    /**
     * sharedPrefrence SharedPreferences 获取值
     */
    private static Object getSharedValue(String key, Object defaultValue) {
        Context context = UIKitEnvi.globalContext;
        // Without a context the default is returned, so reads made before initialisation do not
        // touch storage.
        if (context == null) {
            return defaultValue;
        }

        SharedPreferences sp = context.getSharedPreferences(LOCAL_NAME, Context.MODE_PRIVATE);

        // The default's type chooses the getter, so a key must be read with the same type it was
        // written with. Reading a stored Integer as a String makes SharedPreferences throw
        // ClassCastException.
        String className = defaultValue.getClass().getSimpleName();
        switch (className) {
            case "String":
                return sp.getString(key, (String) defaultValue);
            case "Boolean":
                return sp.getBoolean(key, (Boolean) defaultValue);
            case "Integer":
                return sp.getInt(key, (Integer) defaultValue);
            case "Float":
                return sp.getFloat(key, (Float) defaultValue);
            case "Long":
                return sp.getLong(key, (Long) defaultValue);
            // Defaults of any other type are returned unchanged without reading the file.
            default:
                return defaultValue;
        }
    }


    /**
     * 删除sharedPrefrence key对应的值
     */
    static void removeSharedValue(String key) {
        // Package-private entry point used by the removeParam of both wrappers.
        removeFromPrefs(key);
    }

    /**
     * 删除sharedPrefrence的key
     */
    private static void removeFromPrefs(String key) {
        Context context = UIKitEnvi.globalContext;
        SharedPreferences sp = context.getSharedPreferences(LOCAL_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(key).apply();
    }


    public static final int MAX_BYTE = 255;
}
