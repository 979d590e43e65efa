/*
 * Reads the user's profile from the answer's "data" object, after the common fields. When "data"
 * is missing, only code, message and the parent's fields are set, and the profile keeps its
 * defaults: sex -1, text fields null, flags false.
 */
package com.dortefen.loginsdk.model;

import org.json.JSONObject;

/**
 * The user's basic info from the user info request.
 */
public class LoginBasicInfoBean extends PassportCommonBean {
    /**
     * -1 stands for unknown, both before decode and when the answer has no "sex".
     */
    private int sex = -1;
    private String face;
    private String name;
    private String birthday;
    private String nickname;
    private String mobile;
    private String realMobile;
    private boolean verifiedMobile;
    private boolean weixinVerified;
    private boolean qqVerified;
    private boolean weiboVerified;
    private boolean supportFinger;
    private String uid;

    @Override
    public void decode(JSONObject json) {
        super.decode(json);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data == null) {
            return;
        }
        // The parent's decode has already read this same key from the same object, so the two
        // values agree whenever "data" exists.
        uid = data.optString("userid", null);
        sex = data.optInt("sex", -1);
        // Missing text fields become an empty string here, unlike the parent's fields, which stay
        // null.
        face = data.optString("face", "");
        name = data.optString("username", "");
        birthday = data.optString("birthday", "");
        nickname = data.optString("nickname", "");
        mobile = data.optString("mobile", "");
        realMobile = data.optString("realmobile", "");
        verifiedMobile = data.optBoolean("verifiedmobile", false);
        weixinVerified = data.optBoolean("weixinverified", false);
        qqVerified = data.optBoolean("qqverified", false);
        weiboVerified = data.optBoolean("weiboverified", false);
        supportFinger = data.optBoolean("supportfinger", false);
    }

    public int getSex() {
        return sex;
    }

    public String getFace() {
        return face;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRealMobile() {
        return realMobile;
    }

    public boolean getVerifiedmobile() {
        return verifiedMobile;
    }

    public boolean getWeixinverified() {
        return weixinVerified;
    }

    public boolean getQqverified() {
        return qqVerified;
    }

    public boolean isWeiboverified() {
        return weiboVerified;
    }

    public boolean isUserSupportFinger() {
        return supportFinger;
    }

    @Override
    public String getUserId() {
        // uid stays null when decode saw no "data" object. The parent's value is used then, which
        // came from the top-level object, so a flat answer still yields a user id.
        return uid != null ? uid : super.getUserId();
    }
}
