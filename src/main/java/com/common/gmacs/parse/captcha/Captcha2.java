/*
 * Holds the captcha session id and level read from a JSON object. A null object gives null, and
 * missing keys give an empty string and 0.
 */
package com.common.gmacs.parse.captcha;

import org.json.JSONObject;

/**
 * 发送过于频繁时要求的验证码会话。
 */
public class Captcha2 {

    public String sessionId = "";
    public int level;

    public static Captcha2 fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Captcha2 captcha = new Captcha2();
        captcha.sessionId = json.optString("session_id");
        captcha.level = json.optInt("level");
        return captcha;
    }
}
