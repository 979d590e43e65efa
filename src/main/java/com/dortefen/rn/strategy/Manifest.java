/*
 * Parses manifest JSON into a list of PrefetchBean. Plain "prefetchs" URL strings are read first,
 * then "customPrefetchs" objects with url, type, method, headers and params. A malformed item is
 * skipped on its own without stopping the rest. parse appends to the same list, so calling it
 * twice duplicates entries. getPrefetchs hands out a read-only view.
 */
package com.dortefen.rn.strategy;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prefetch definitions parsed from manifest json data
 */
public final class Manifest {

    public static final String ENCRYPT_KEY = "encrypt";

    private static final String PREFETCHS_KEY = "prefetchs"  ;
    private static final String CUSTOM_PREFETCHS_KEY = "customPrefetchs";

    private final List<PrefetchBean> prefetchBeans = new ArrayList<>();

    /**
     * Throws only when the whole string is not a JSON object. Missing or non-array sections are
     * skipped quietly.
     */
    void parse(String manifestData) throws JSONException {
        JSONObject dataObj = new JSONObject(manifestData);
        parsePrefetchs(dataObj);
        parseCustomPrefetchs(dataObj);
    }

    private void parsePrefetchs(@NonNull JSONObject dataObj) {
        if (!dataObj.has(PREFETCHS_KEY)) {
            return;
        }
        JSONArray prefetchJSONArray = dataObj.optJSONArray(PREFETCHS_KEY);

        // optJSONArray gives null when the value is not an array, and the null check then skips
        // the loop.
        for (int i = 0; prefetchJSONArray != null && i < prefetchJSONArray.length(); i++) {
            try{
                PrefetchBean prefetchBean = new PrefetchBean();
                prefetchBean.setUrl(prefetchJSONArray.getString(i));
                this.prefetchBeans.add(prefetchBean);
            } catch (JSONException e) {
                e.printStackTrace();// continue
            }
        }
    }

    private void parseCustomPrefetchs(JSONObject dataObj) {
        if (!dataObj.has(CUSTOM_PREFETCHS_KEY)) {
            return;
        }

        JSONArray customJSONArray = dataObj.optJSONArray(CUSTOM_PREFETCHS_KEY);
        for (int i = 0; customJSONArray != null && i < customJSONArray.length(); i++) {
            try {
                JSONObject itemJSONObj = customJSONArray.getJSONObject(i);
                PrefetchBean prefetchBean = new PrefetchBean();
                // url is required: without it the item throws and is skipped entirely. type and
                // method default to null.
                prefetchBean.setUrl(itemJSONObj.getString("url"));
                prefetchBean.setType(itemJSONObj.optString("type", null));
                // If headers or params is present but not an object, getJSONObject throws and the
                // whole item is dropped.
                if (itemJSONObj.has("headers")) {
                    JSONObject headersJSONObj = itemJSONObj.getJSONObject("headers");
                    Map<String, String> headers = parseStringMap(headersJSONObj);
                    prefetchBean.setHeaders(headers);
                }
                prefetchBean.setMethod(itemJSONObj.optString("method", null));
                if (itemJSONObj.has("params")) {
                    JSONObject paramsJSONObj = itemJSONObj.getJSONObject("params");
                    Map<String, String> params = parseStringMap(paramsJSONObj);
                    prefetchBean.setParams(params);
                }
                this.prefetchBeans.add(prefetchBean);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every value becomes a string. Arrays are joined with commas and the trailing comma is cut.
     * Entries whose string is empty are left out. For example, {"ids":[1,2],"q":""} gives
     * {"ids":"1,2"}.
     */
    private Map<String, String> parseStringMap(JSONObject jsonObject) throws JSONException{
        if (jsonObject == null) {
            return new HashMap<>();
        }

        Iterator<String> keys = jsonObject.keys();
        Map<String, String> result = new HashMap<>();

        while (keys.hasNext()) {
            String key = keys.next();
            Object valueObj = jsonObject.get(key);
            String value = "";
            if (valueObj instanceof JSONArray) {
                // array values are joined with ","
                JSONArray jsonArray = (JSONArray) valueObj;
                StringBuilder valueStr = new StringBuilder();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    Object item = jsonArray.get(i);
                    if (item != null) {
                        valueStr.append(item.toString()).append(",");
                    }
                }
                if (valueStr.length() > 0)
                    value = valueStr.subSequence(0, valueStr.length() - 1).toString();
            } else {
                value = valueObj.toString();
            }

            if (!TextUtils.isEmpty(value)) {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * 请求性能检测埋点：对Manifest中的URL进行预请求
     */
    public List<PrefetchBean> getPrefetchs() {
        // A view, not a copy, so a later parse call shows through it.
        return Collections.unmodifiableList(prefetchBeans);
    }

    @Override
    public @NotNull String toString() {
        return "Manifest{" +
                "prefetchs=" + prefetchBeans +
                '}';
    }
}
