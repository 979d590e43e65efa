package com.dortefen.loginsdk.actionlog;

import com.dortefen.loginsdk.login.LoginSetting;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracking event of the SDK: an event id with params, written through LoginActionLog as page
 * "passport" and action = the id, the params as json.
 */
public class ActionLogBuilder {
    private final long actionId;
    private final Map<String, String> params = new LinkedHashMap<>();

    private ActionLogBuilder(long actionId) {
        this.actionId = actionId;
    }

    public static ActionLogBuilder create(long actionId) {
        return new ActionLogBuilder(actionId);
    }

    public static ActionLogBuilder begin(long actionId) {
        return create(actionId);
    }

    public ActionLogBuilder put(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public ActionLogBuilder addParam(String key, String value) {
        return put(key, value);
    }

    public ActionLogBuilder addParams(Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * The extra value of the event, sent under "extra".
     */
    public ActionLogBuilder addExtra(String extra) {
        return put("extra", extra);
    }

    public ActionLogBuilder setPhone(String phone) {
        return put("phone", phone);
    }

    public void send() {
        params.put("source", LoginSetting.appId == null ? "" : LoginSetting.appId);
        LoginActionLog.writeClientLog("passport", String.valueOf(actionId), new JSONObject(params).toString());
    }

    public void commit() {
        send();
    }
}
