/*
 * Holds one parsed H5 bridge call: a function name, an optional params object, pass-through
 * tranParams and a JavaScript callback name. json2JsRequest is the parsing entry point; it returns
 * null for empty input, a missing reqFunction, or malformed JSON. The typed accessors read from
 * params and fall back to defaults when params or the key is absent. getTickets accepts the ticket
 * field either as a JSON array or as a string holding one. tranParams and callbackName are
 * package-visible so BaseBridgeHandler can use them when replying.
 */
package com.dortefen.loginsdk.webview.bridge;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.TicketBean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务端 h5传递的对象为该类型对象
 */
public class WNBridgeRequest implements Serializable {
    private static final String TAG = "WNBridgeRequest";

    private String functionName;
    private String rawJson;
    private JSONObject params;//请求内容
    String tranParams;//透传参数
    String callbackName;//js回调方法名称

    /**
     * Example: {"reqFunction":"login","jsCallback":"cb"} yields functionName "login", callbackName
     * "cb", and null params and tranParams.
     */
    public static WNBridgeRequest json2JsRequest(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            WNBridgeRequest bridgeData = new WNBridgeRequest();
            JSONObject jsonObject = new JSONObject(json);
            String reqFunctionName = jsonObject.optString("reqFunction");
            if(TextUtils.isEmpty(reqFunctionName)){
                return null;
            }

            bridgeData.functionName = reqFunctionName;
            try {
                if (jsonObject.has("reqParams")) {
                    // optJSONObject yields null when reqParams is not an object, leaving params
                    // null so every accessor returns its default.
                    bridgeData.params = jsonObject.optJSONObject("reqParams");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.d(TAG, "requestParams:" + jsonObject.optString("reqParams") + "\n" , e);
            }

            if (jsonObject.has("tranParams")) {
                bridgeData.tranParams = jsonObject.optString("tranParams");
            }

            if (jsonObject.has("jsCallback")) {
                bridgeData.callbackName = jsonObject.optString("jsCallback");
            }
            // The raw text is kept only so toString can return it.
            bridgeData.rawJson = json;

            return bridgeData;
        } catch (Exception e) {
            LOGGER.d(TAG, "json2JsRequest exception" , e);
            e.printStackTrace();
            return null;
        }
    }

    public boolean getBooleanParams(String key, boolean def) {
        return null == params ? def : params.optBoolean(key, def);
    }

    /**
     * Returns 0 both when params is absent and when the key is missing or not numeric.
     */
    public int getIntParams(String key) {
        return null == params ? 0 : params.optInt(key);
    }

    @Nullable
    public JSONObject getJsonParams(String key) {
        return null == params ? null : params.optJSONObject(key);
    }

    public String getRequestFunction() {
        return this.functionName;
    }

    public String getStringParams(String key) {
        // Yields "" when params is null and, through optString, when the key is missing.
        return null == params ? "" : params.optString(key);
    }

    @NonNull
    public ArrayList<TicketBean> getTickets() {

        ArrayList<TicketBean> tickets = new ArrayList<>();

        if (null==this.params || !this.params.has("ticket")) {
            return tickets;
        }

        JSONArray jsonArray = null;
        // ticket 可能以字符串或数组形式传入
        final Object object = this.params.opt("ticket");
        // A string ticket is parsed as an array; if parsing fails, jsonArray stays null and an
        // empty list is returned.
        if (object instanceof String) {
            try {
                jsonArray = new JSONArray((String) object);
            } catch (JSONException e) {
                e.printStackTrace();
                LOGGER.d(TAG, "Tickets:" , e);
            }
        } else {
            jsonArray = this.params.optJSONArray("ticket");
        }

        if (null == jsonArray || jsonArray.length() == 0) {
            LOGGER.d(TAG, "jsonArray 为空或者长度为0");
            return tickets;
        }

        TicketBean ticketBean;
        int jsonArrayLength = jsonArray.length();
        // One TicketBean per array index, so the list length equals the array length.
        for (int i = 0; i < jsonArrayLength; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ticketBean = new TicketBean();
            ticketBean.decode(jsonObject);
            tickets.add(ticketBean);
        }
        return tickets;
    }

    public boolean hasParams(String key) {
        return null != params && params.has(key);
    }

    @Override
    public String toString() {
        return rawJson;
    }
}
