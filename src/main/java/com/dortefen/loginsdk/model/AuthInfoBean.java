package com.dortefen.loginsdk.model;

import org.json.JSONObject;

/**
 * Answer of an auth request: the auth code handed to the requesting app.
 */
public class AuthInfoBean extends PassportCommonBean {
    private String authCode;

    @Override
    public void decode(JSONObject json) {
        super.decode(json);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            authCode = data.optString("authcode", null);
        }
    }

    public String getAuthCode() {
        return authCode;
    }
}
