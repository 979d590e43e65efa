/*
 * Holds the profile fields shared by contacts and groups and converts them to and from JSON.
 * Subclasses call readJson in their own fromJson, then add their own keys, and extend toJson the
 * same way. The static fromJson picks Group or Contact using the same source threshold as isGroup.
 * getNameToShow and getSpellToCompare prefer the remark name over the plain name.
 */
package com.common.gmacs.parse.contact;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户或群的基本资料。来源 >= 10000 的为群。
 */
public class UserInfo {

    /**
     * The id has no default and stays null until readJson or a builder sets it.
     */
    public String id;
    public int source;
    public String name = "";
    public String nameSpell = "";
    public String avatar = "";
    public int gender;
    /**
     * 消息免打扰。
     */
    public boolean isSilent;
    /**
     * Starts non-null, and readJson keeps it non-null because Remark.fromJson never returns null.
     */
    public Remark remark = new Remark();
    public SessionAttribute sessionAttribute = new SessionAttribute();

    public String getId() {
        return id;
    }

    public int getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getGender() {
        return gender;
    }

    public boolean isSilent() {
        return isSilent;
    }

    /**
     * 有备注名时显示备注名，否则显示名字。
     */
    public String getNameToShow() {
        // Example: a remark name of "Lao Wang" on a user named "Wang Wei" shows "Lao Wang"; an
        // empty remark name shows "Wang Wei".
        if (remark != null && !TextUtils.isEmpty(remark.remark_name)) {
            return remark.remark_name;
        }
        return name;
    }

    /**
     * 排序用拼音：备注拼音、名字拼音，都没有时用要显示的名字本身。
     */
    public String getSpellToCompare() {
        // With a remark name, the spelling is the remark spell, or the remark name if that spell
        // is empty; without one it is nameSpell, or name if that is empty.
        if (remark != null && !TextUtils.isEmpty(remark.remark_name)) {
            return !TextUtils.isEmpty(remark.remark_spell) ? remark.remark_spell : remark.remark_name;
        }
        return !TextUtils.isEmpty(nameSpell) ? nameSpell : name;
    }

    public boolean isGroup() {
        // Example: source 10000 or 10001 is a group, and source 2 is not.
        return source >= 10000;
    }

    /**
     * Package-private and called by Contact.fromJson and Group.fromJson before they read their own
     * keys; it overwrites every base field.
     */
    void readJson(JSONObject object) {
        id = object.optString("id");
        source = object.optInt("source");
        name = object.optString("name");
        nameSpell = object.optString("name_spell");
        avatar = object.optString("avatar");
        gender = object.optInt("gender");
        isSilent = object.optBoolean("silent");
        remark = Remark.fromJson(object.optJSONObject("remark"));
        // extra is stored on the existing SessionAttribute, not on a new one, and its setter turns
        // null into an empty string.
        sessionAttribute.setExtra(object.optString("extra"));
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("source", source);
            object.put("name", name);
            object.put("name_spell", nameSpell);
            object.put("avatar", avatar);
            object.put("gender", gender);
            object.put("silent", isSilent);
            object.put("remark", remark.toJson());
            object.put("extra", sessionAttribute.getExtra());
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * 按来源解析为 Group 或 Contact；null 或没有 id 时返回 null。
     */
    public static UserInfo fromJson(JSONObject object) {
        if (object == null || TextUtils.isEmpty(object.optString("id"))) {
            return null;
        }
        // Uses the same threshold as isGroup, so the subclass returned agrees with isGroup on the
        // result.
        if (object.optInt("source") >= 10000) {
            return Group.fromJson(object);
        }
        return Contact.fromJson(object);
    }
}
