/*
 * Carries the outcome of a profile upload, built from values rather than decoded. encode writes
 * the base code and message, then the profile under "data" with upper-case keys.
 */
package com.dortefen.loginsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a user info upload: the saved avatar, nickname, sex and birthday.
 */
public class NameAvatarResponse extends BaseCommonBean {
    private String avatar;
    private String name;
    /**
     * Stays 0 when the two-argument constructor is used, and encode still writes it.
     */
    private int sex;
    private String birthday;

    public NameAvatarResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public NameAvatarResponse(int code, String msg, String avatar, String name, int sex, String birthday) {
        this(code, msg);
        this.avatar = avatar;
        this.name = name;
        this.sex = sex;
        this.birthday = birthday;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    @Override
    public void encode(JSONObject json) {
        super.encode(json);
        try {
            JSONObject data = new JSONObject();
            // org.json removes the key when the value is null, so a null avatar, name or birthday
            // leaves that key out of "data".
            data.put("FACE", avatar);
            data.put("NICKNAME", name);
            data.put("SEX", sex);
            data.put("BIRTHDAY", birthday);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
