/*
 * Exposes postMessage to React Native and turns each message into a routed request whose answer
 * settles the caller's promise. postMessage first checks that the message has target and action
 * keys, then flattens it to strings, serializing data as JSON. It derives an integer identifier,
 * stores the promise under that identifier's decimal string, and passes a route map to
 * RNDataCenter with this module as the callback. onSuccess and onFail later look up the promise by
 * identifier, settle it and remove the entry, and they ignore empty or unknown identifiers.
 */
package com.valmevio.collegernimpl.kit.rnbridge;

import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CallbackImpl;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WBRCTBridgeManager extends WubaReactContextBaseJavaModule implements IRequestCallBack {

    /**
     * Pending promises keyed by the identifier's decimal string; an entry lives from postMessage
     * until onSuccess or onFail arrives with that identifier.
     */
    private HashMap<String, Promise> callbacks = new HashMap<>();

    private static final String ACTION = "action";
    private static final String TARGET = "target";
    private static final String DATA = "data";

    private ReactApplicationContextWrapper mContext;

    /**
     * Created on first use either by convertData as a plain Gson or by onSuccess with HTML
     * escaping disabled, whichever runs first; the other method then reuses that configuration.
     */
    private Gson gson;

    private HashMap<String, FakeActivityDelegate> routerCaches = new HashMap<>();

    public WBRCTBridgeManager(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @ReactMethod
    public void postMessage(ReadableMap data, Promise promise) {
        // Only the presence of the keys is checked here; any exception thrown while reading the
        // values or serializing data is caught below and rejects the promise.
        if (!checkDataFormat(data)) {
            promise.reject(new Throwable("格式错误"));
            return;
        }

        String target;
        String action;
        String jsonStr;

        try {
            HashMap<String, String> map = convertData(data);
            target = map.get(TARGET);
            action = map.get(ACTION);
            jsonStr = map.get(DATA);
        } catch(Exception e) {
            promise.reject(e);
            return;
        }

        Integer identifierId = generateIdentifier(target, action, jsonStr);

        // 创建callbacks
        callbacks.put(identifierId.toString(), promise);

        // The promise is stored before routing, so a callback fired synchronously inside
        // handleRouter already finds it.
        handleRouter(target, action, jsonStr, identifierId);
    }

    private HashMap<String, String> convertData(ReadableMap data) {
        HashMap<String, String> map = new HashMap<>();
        data.keySetIterator();

        String target = data.getString(TARGET);
        String action = data.getString(ACTION);
        // Without a data key, the route still carries an empty JSON object.
        String jsonStr = "{}";
        if (data.hasKey(DATA)) {
            ReadableMap readMap = data.getMap(DATA);
            if (gson == null) {
                gson = new Gson();
            }

            // Serializes the plain-Java copy that toHashMap returns as a JSON object string.
            Type typeToken = new TypeToken<Map<String, Object>>() {
            }.getType();
            jsonStr = gson.toJson(readMap.toHashMap(), typeToken);
        }

        map.put(TARGET, target);
        map.put(ACTION, action);
        map.put(DATA, jsonStr);

        return map;
    }

    private Promise getPromise() {
        // 第一个是成功的callback，第二个是失败的callback
        Callback successCallBack = new CallbackImpl(getReactApplicationContext().getCatalystInstance(), 1);
        Callback failCallBack = new CallbackImpl(getReactApplicationContext().getCatalystInstance(), -1);
        return new PromiseImpl(successCallBack, failCallBack);
    }

    private void handleRouter(String target, String action, String jsonStr, Integer identifierId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("path", "college://" + target + "/" + action);
        map.put("platform", "rn");
        map.put("data", jsonStr);
        map.put("identifier", identifierId.toString());

        RNDataCenter.getInstance().handlerRNBridgeData(mContext, map, this);
    }

    private boolean checkDataFormat(ReadableMap data) {
        return data.hasKey(TARGET) && data.hasKey(ACTION);
    }

    /**
     * 通过params生成identifier
     */
    private Integer generateIdentifier(String path, String action, String params) {
        // The current time in milliseconds and a random double make two identical messages produce
        // different identifier strings before hashing.
        String timesMap = String.valueOf(new Date().getTime());
        double random = Math.random();
        String encodedParams = null;
        try {
            // UTF-8 is always supported, so this catch should not run. If it did, encodedParams
            // would stay null and "null" would be concatenated.
            encodedParams = URLEncoder.encode(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String identifer = path + action + encodedParams + timesMap + random;
        return identifierHashCode(identifer);
    }


    /**
     * Computes h = 31*h + c for each char with 32-bit wraparound, which matches String.hashCode;
     * for "ab" it gives 97, then 97*31+98 = 3105, and an empty string gives 0.
     */
    private int identifierHashCode(String str) {
        int h = 0;
        if (str.length() == 0) return h;
        int n = str.length();
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            int h1 = (h << 5) - h + c;
            h = h1 & h1;
        }
        return h;
    }

    @Override
    public void onSuccess(String identifier, Object result, HashMap resultData) {
        if (TextUtils.isEmpty(identifier)) {
            return;
        }

        String resultString = "";
        Promise callback = callbacks.get(identifier);
        if (null == callback) {
            return;
        }

        // A non-empty resultData map takes precedence over result; a non-String result with empty
        // resultData resolves with an empty string.
        if (resultData != null && resultData.size() > 0) {
            if (gson == null) {
                gson = new GsonBuilder().disableHtmlEscaping().create();
            }
            resultString = gson.toJson(resultData);
        } else if (result != null && result instanceof String) {
            resultString = (String) result;
        }

        callback.resolve(resultString);
        // Because the entry is removed after resolving, a second onSuccess or onFail for the same
        // identifier finds nothing and returns.
        clearCallBack(identifier);
    }

    @Override
    public void onFail(String identifier, String errorCode, String errorMsg, HashMap errorData) {
        if (TextUtils.isEmpty(identifier)) {
            return;
        }

        Promise callback = callbacks.get(identifier);
        if (null == callback) {
            return;
        }

        // Only errorMsg reaches JS; errorCode and errorData are dropped.
        callback.reject(new Throwable(errorMsg));
        clearCallBack(identifier);

    }

    @Override
    public void onProgress(String identifier, Object result, HashMap resultData) {
        // A promise settles only once, so progress is not passed to JS. The entry stays for the
        // onSuccess or onFail that settles it with the final result.
    }

    private void clearCallBack(String identifer) {
        if (callbacks.size() <= 0) {
            return;
        }

        callbacks.remove(identifer);
    }


}
