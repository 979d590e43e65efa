package com.dortefen.loginsdk.model;

import org.json.JSONObject;

/**
 * Answer of a code request: the token the login must send back with the code, the code kind and
 * length, and the countdown the page shows.
 */
public class VerifyMsgBean extends PassportCommonBean {
    private String tokenCode;
    private int smsCodeType;
    private String label;
    private int countdownTime = 10;
    private int smsCodeLength = 6;
    private int name;
    private boolean jumpToWeb;

    @Override
    public void decode(JSONObject json) {
        super.decode(json);
        if (json == null) {
            return;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            data = json;
        }
        tokenCode = data.optString("tokencode", null);
        smsCodeType = data.optInt("smscodetype", 0);
        label = data.optString("label", null);
        countdownTime = data.optInt("countdowntime", 10);
        smsCodeLength = data.optInt("smscodelength", 6);
        name = data.optInt("name", 0);
        jumpToWeb = data.optInt("jumpweb", 0) == 1;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public int getSmsCodeType() {
        return smsCodeType;
    }

    public String getLabel() {
        return label;
    }

    public int getCountdownTime() {
        return countdownTime;
    }

    public int getSmsCodeLength() {
        return smsCodeLength;
    }

    /**
     * 1 when the server asks the register page for a user name.
     */
    public int getName() {
        return name;
    }

    /**
     * True when the server answers with a page (getUrl) to show instead of sending a code.
     */
    public boolean isJumpToWebByCode() {
        return jumpToWeb && getUrl() != null && getUrl().length() > 0;
    }
}
