/*
 * Resolves the SDK's texts and switches by key: a value from the passport's app config wins, then
 * a built-in default, then "" for text or the caller's default for booleans and numbers. init
 * loads the config saved by the last fetch, refresh fetches it again and saves each key, and the
 * getters read both maps.
 */
package com.dortefen.loginsdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.network.LoginUrls;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.ResponseParser;
import com.dortefen.loginsdk.network.WuBaRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's texts and switches: built-in defaults, overridden by the passport's app config
 * (fetched by refresh and kept for the next start).
 */
public class StringResolver {
    private static final String TAG = "StringResolver";
    private static final String PREFS = "loginsdk_remote_config";
    /**
     * Filled only in the static block and only read afterwards, so a plain HashMap serves.
     */
    private static final Map<String, String> defaults = new HashMap<>();
    /**
     * Written by init and by the network callback while getters read; a ConcurrentHashMap holds no
     * null values, so a null get means the key is absent.
     */
    private static final Map<String, String> remote = new ConcurrentHashMap<>();

    static {
        defaults.put("pwdInput", "请输入密码");
        defaults.put("pwdTip", "密码为6-16位字母、数字或符号");
        defaults.put("RegBtn", "注册");
        defaults.put("GateWayLoginBtn", "本机号码一键登录");
        defaults.put("GatewayProtocol", "");
        defaults.put("FingerLoginBtn", "指纹登录");
        defaults.put("loginProtocol", "登录即同意");
        defaults.put("regProtocol", "注册即同意");
        defaults.put("thirdBindProtocol", "绑定即同意");
        defaults.put("gatewayProtocol", "并授权获取本机号码");
        defaults.put("mobileProtocol", "《中国移动认证服务条款》");
        defaults.put("mobileUrl", "https://wap.cmpassport.com/resources/html/contract.html");
        defaults.put("unicomProtocol", "《联通统一认证服务条款》");
        defaults.put("unicomUrl", "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html");
        defaults.put("telecomProtocol", "《天翼账号服务与隐私协议》");
        defaults.put("teleconUrl", "https://e.189.cn/sdk/agreement/detail.do");
        defaults.put("prefetch-phone-num", "1");
    }

    /**
     * Loads the config kept from the last fetch.
     */
    public static void init() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        // Every saved value is read back in its string form, whatever type it was stored with.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() != null) {
                remote.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * Fetches the app config; a failure keeps what is there.
     */
    public static void refresh() {
        new WuBaRequest.PostRequestBuilder<JSONObject>(LoginUrls.configUrl())
                .setParser(new ResponseParser<JSONObject>() {
                    @Override
                    public JSONObject parse(String response) throws Exception {
                        return new JSONObject(response);
                    }
                })
                .setCallback(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json == null ? null : json.optJSONObject("data");
                        // Only a code of 0 with a data object is taken; any other answer leaves
                        // the current values.
                        if (json == null || json.optInt("code", -1) != 0 || data == null) {
                            return;
                        }
                        SharedPreferences prefs = prefs();
                        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // optString gives the text form of numbers, booleans and nested
                            // objects, so every value is kept as a string.
                            String value = data.optString(key);
                            // Keys missing from this response are not removed, so earlier values
                            // stay both in memory and in the saved file.
                            remote.put(key, value);
                            if (editor != null) {
                                editor.putString(key, value);
                            }
                        }
                        if (editor != null) {
                            editor.apply();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LOGGER.d(TAG, "refresh failed", e);
                    }
                })
                .addParam("source", LoginSetting.appId)
                .exec();
    }

    public static String getString(String key) {
        String value = remote.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public static String resolve(String key) {
        return getString(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // A remote key wins even when its value is empty, which then gives defaultValue rather
        // than the built-in default. Example: "prefetch-phone-num" defaults to "1", so it is true;
        // a remote "0" makes it false, and a remote "yes" is false too.
        String value = remote.containsKey(key) ? remote.get(key) : defaults.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static long getLong(String key, long defaultValue) {
        String value = remote.containsKey(key) ? remote.get(key) : defaults.get(key);
        try {
            // Example: " 30 " gives 30; "abc" or a number beyond the long range gives
            // defaultValue.
            return TextUtils.isEmpty(value) ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isEnabled(String key) {
        // A key with no value anywhere counts as off.
        return getBoolean(key, false);
    }

    private static SharedPreferences prefs() {
        Context context = LoginSetting.appContext;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
