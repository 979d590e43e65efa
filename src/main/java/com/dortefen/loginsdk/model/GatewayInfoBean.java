package com.dortefen.loginsdk.model;

import org.json.JSONObject;

/**
 * Result of the carrier gateway: the masked number (prefetch) or the login data (fetch), with the
 * carrier (1 telecom, 2 mobile, 3 unicom) and the carrier's session id.
 */
public class GatewayInfoBean {
    private int code = -1;
    private String msg;
    private int operator;
    private String phone;
    private String sessionId;
    private String data;
    private JSONObject gatewayJson;
    private boolean forbid;
    private boolean jumpPhoneDynamicLogin;

    public GatewayInfoBean() {
    }

    public GatewayInfoBean(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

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

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public JSONObject getGatewayJson() {
        return gatewayJson;
    }

    public void setGatewayJson(JSONObject gatewayJson) {
        this.gatewayJson = gatewayJson;
    }

    /**
     * True when the gateway service is switched off for this app.
     */
    public boolean hasForbid() {
        return forbid;
    }

    public void setForbid(boolean forbid) {
        this.forbid = forbid;
    }

    /**
     * True when the number cannot be got and the user has to log in with a code.
     */
    public boolean needJumpPhoneDynamicLogin() {
        return jumpPhoneDynamicLogin;
    }

    public void setJumpPhoneDynamicLogin(boolean jump) {
        this.jumpPhoneDynamicLogin = jump;
    }
}
