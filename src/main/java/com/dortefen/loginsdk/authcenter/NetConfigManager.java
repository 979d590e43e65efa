/*
 * Keeps the set of app names allowed for Auth 1.0 login and carries the encrypted auth data passed
 * between apps. loadLocal adds the names saved by an earlier fetch, fetchRemote replaces them with
 * the passport's android config and saves the new list, and isSupportAuth checks a name against
 * the set. Incoming request data is held for the next auth, while response data and token results
 * are reported through LoginReporter.
 */
package com.dortefen.loginsdk.authcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.loginsdk.auth.bean.ResponseAuthBean;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.network.LoginUrls;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.ResponseParser;
import com.dortefen.loginsdk.network.WuBaRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Which apps this app may log in through (Auth 1.0), from the passport's android config, and the
 * auth data passed between the apps.
 */
public class NetConfigManager {
    private static final String TAG = "NetConfigManager";
    private static final String PREFS = "loginsdk_auth_config";
    private static final NetConfigManager instance = new NetConfigManager();
    /**
     * A copy-on-write set lets isSupportAuth read while the network callback rewrites it; between
     * clear and refill a reader can see an empty set.
     */
    private final Set<String> authApps = new CopyOnWriteArraySet<>();
    /**
     * volatile so a value set on one thread is seen by getPendingRequestData on another.
     */
    private volatile String pendingRequestData;

    public static NetConfigManager getInstance() {
        return instance;
    }

    public void loadLocal() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // Adds without clearing, so names already fetched in this run stay; with no app
            // context nothing is loaded.
            authApps.addAll(prefs.getStringSet("apps", new java.util.HashSet<String>()));
        }
    }

    public void fetchRemote() {
        new WuBaRequest.PostRequestBuilder<JSONObject>(LoginUrls.androidConfigUrl())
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
                        JSONArray apps = data == null ? null : data.optJSONArray("authapps");
                        // A response without data.authapps keeps the current set and the saved
                        // list unchanged; an empty array clears both.
                        if (apps == null) {
                            return;
                        }
                        authApps.clear();
                        for (int i = 0; i < apps.length(); i++) {
                            authApps.add(apps.optString(i));
                        }
                        SharedPreferences prefs = prefs();
                        if (prefs != null) {
                            // A HashSet copy of the current names is stored under "apps", the key
                            // loadLocal reads.
                            prefs.edit().putStringSet("apps", new java.util.HashSet<>(authApps)).apply();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LOGGER.d(TAG, "fetchRemote failed", e);
                    }
                })
                .addParam("source", LoginSetting.appId)
                .exec();
    }

    public boolean isSupportAuth(String authAppName) {
        // Null or empty names are never supported; any other name must match an entry exactly.
        return !TextUtils.isEmpty(authAppName) && authApps.contains(authAppName);
    }

    /**
     * Keeps the encrypted request of the asking app for the next auth.
     */
    public void handleRequestAuthData(String requestEncryptData) {
        pendingRequestData = requestEncryptData;
    }

    public String getPendingRequestData() {
        return pendingRequestData;
    }

    /**
     * The asked app's encrypted answer, reported as an auth result.
     */
    public void handleResponseAuthData(String responseEncryptData) {
        PassportCommonBean bean = new PassportCommonBean();
        // Example: null or "" gives code -1 and a failure report; any other text gives code 0 and
        // is reported as the result.
        bean.setCode(TextUtils.isEmpty(responseEncryptData) ? -1 : 0);
        bean.setJsonResult(responseEncryptData);
        LoginReporter.report(LoginReporter.TYPE_AUTH, bean.getCode() == 0, bean.getCode() == 0 ? "授权完成" : "授权失败",
                LoginSDKBeanParser.getLoginSDKBean(bean, null));
    }

    public void onAuthTokenFinished(ResponseAuthBean bean) {
        // A null bean is reported as a failure with a null message.
        LoginReporter.reportAuthToken(bean != null && bean.code == 0, bean != null ? bean.msg : null, bean);
    }

    private SharedPreferences prefs() {
        Context context = LoginSetting.appContext;
        // Null until LoginSetting.appContext is set, which makes loading and saving do nothing.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
