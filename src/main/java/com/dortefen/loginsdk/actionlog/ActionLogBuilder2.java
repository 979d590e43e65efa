package com.dortefen.loginsdk.actionlog;

import com.dortefen.loginsdk.login.LoginSetting;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracking event of the SDK: an event id with params, written through LoginActionLog as page
 * "passport" and action = the id, the params as json.
 */
public class ActionLogBuilder2 {
    private final long actionId;
    private final Map<String, String> params = new LinkedHashMap<>();

    private ActionLogBuilder2(long actionId) {
        this.actionId = actionId;
    }

    public static ActionLogBuilder2 create(long actionId) {
        return new ActionLogBuilder2(actionId);
    }

    public static ActionLogBuilder2 begin(long actionId) {
        return create(actionId);
    }

    public ActionLogBuilder2 put(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public ActionLogBuilder2 addParam(String key, String value) {
        return put(key, value);
    }

    public ActionLogBuilder2 addParams(Map<String, String> values) {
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
    public ActionLogBuilder2 addExtra(String extra) {
        return put("extra", extra);
    }

    public ActionLogBuilder2 setPhone(String phone) {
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
