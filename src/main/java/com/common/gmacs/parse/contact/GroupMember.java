/*
 * Holds one group member's id, source, in-group nickname, authority and optional Contact. Most
 * names and the avatar come from that Contact, and each getter falls back to an empty string while
 * contact is null. getNameToShow and getSpellToCompare walk the same order: remark name, then
 * group nickname, then user name. fromJson and toJson use the same keys and nest the contact under
 * "contact".
 */
package com.common.gmacs.parse.contact;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群成员：群内昵称与权限，资料来自关联的 Contact。
 * 权限：1 群主，2 管理员，3 普通成员，4 已邀请未进群（不计入成员显示）。
 */
public class GroupMember {

    public static final int AUTHORITY_OWNER = 1;
    public static final int AUTHORITY_ADMIN = 2;
    public static final int AUTHORITY_MEMBER = 3;
    public static final int AUTHORITY_INVITED = 4;

    private String id;
    private int source;
    private String groupNickName = "";
    private String groupNickNameSpell = "";
    private int authority = AUTHORITY_MEMBER;
    /**
     * Volatile, so a Contact set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile Contact contact;

    public GroupMember(String id, int source) {
        this.id = id;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public int getSource() {
        return source;
    }

    public int getAuthority() {
        return authority;
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getGroupNickName() {
        return groupNickName;
    }

    public String getGroupNickNameSpell() {
        return groupNickNameSpell;
    }

    public String getName() {
        return contact == null ? "" : contact.getName();
    }

    public String getNameSpell() {
        return contact == null ? "" : contact.nameSpell;
    }

    public String getAvatar() {
        return contact == null ? "" : contact.getAvatar();
    }

    public String getRemarkName() {
        // Both the contact and its remark are checked for null, so a remark set to null on the
        // contact still gives an empty string.
        return contact == null || contact.remark == null ? "" : contact.remark.remark_name;
    }

    public String getRemarkSpell() {
        return contact == null || contact.remark == null ? "" : contact.remark.remark_spell;
    }

    /**
     * 显示名：备注名、群昵称、用户名，依次取第一个非空的。
     */
    public String getNameToShow() {
        // Example: with no remark name, a group nickname of "Tom" and a user name of "Thomas",
        // this returns "Tom".
        if (!TextUtils.isEmpty(getRemarkName())) {
            return getRemarkName();
        }
        if (!TextUtils.isEmpty(groupNickName)) {
            return groupNickName;
        }
        return getName();
    }

    /**
     * 与 getNameToShow 同序取拼音，没有拼音时用对应的名字。
     */
    public String getSpellToCompare() {
        if (!TextUtils.isEmpty(getRemarkName())) {
            // Example: a remark name of "老王" with an empty remark spell returns "老王", so members
            // always sort under the name they are shown by.
            return !TextUtils.isEmpty(getRemarkSpell()) ? getRemarkSpell() : getRemarkName();
        }
        if (!TextUtils.isEmpty(groupNickName)) {
            return !TextUtils.isEmpty(groupNickNameSpell) ? groupNickNameSpell : groupNickName;
        }
        return !TextUtils.isEmpty(getNameSpell()) ? getNameSpell() : getName();
    }

    /**
     * Reads keys from object with no null check, so callers pass a non-null object, as
     * Group.fromJson does.
     */
    public static GroupMember fromJson(JSONObject object) {
        GroupMember member = new GroupMember(object.optString("id"), object.optInt("source"));
        member.groupNickName = object.optString("group_nick_name");
        member.groupNickNameSpell = object.optString("group_nick_name_spell");
        // A missing authority key gives an ordinary member rather than 0.
        member.authority = object.optInt("authority", AUTHORITY_MEMBER);
        JSONObject contactJson = object.optJSONObject("contact");
        if (contactJson != null) {
            member.contact = Contact.fromJson(contactJson);
        }
        return member;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("source", source);
            object.put("group_nick_name", groupNickName);
            object.put("group_nick_name_spell", groupNickNameSpell);
            object.put("authority", authority);
            if (contact != null) {
                object.put("contact", contact.toJson());
            }
        } catch (JSONException ignored) {
        }
        return object;
    }
}
