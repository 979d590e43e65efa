package com.dortefen.loginsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Code and message of a passport answer, with the raw json it was read from. The server sends the
 * message as "msg" and sometimes as "message".
 */
public class BaseCommonBean implements Serializable {
    protected int code = -1;
    protected String msg;
    protected String jsonResult;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public boolean isSucc() {
        return code == 0;
    }

    public void decode(JSONObject json) {
        if (json == null) {
            return;
        }
        code = json.optInt("code", -1);
        msg = json.optString("msg", null);
        if (msg == null || msg.length() == 0) {
            msg = json.optString("message", msg);
        }
    }

    public void encode(JSONObject json) {
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
