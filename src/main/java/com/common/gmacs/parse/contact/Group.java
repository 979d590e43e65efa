/*
 * Holds a group's profile, member counts, notice and member list. fromJson reads the shared user
 * fields through readJson, then the group keys, then builds one GroupMember from each object in
 * members. toJson writes the same keys and nests each member's own toJson, including its contact
 * when one is set. getMembers hands out the list itself, so the caller's changes show up in the
 * group.
 */
package com.common.gmacs.parse.contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 群资料与成员列表。
 */
public class Group extends UserInfo {

    private ArrayList<GroupMember> members = new ArrayList<>();
    /**
     * Taken from current_count as sent; it is not computed from the size of members.
     */
    private int currentCount;
    private int maxCount;
    /**
     * 自己不在群里（未加入或已退出）。
     */
    private boolean stranger;
    public String notice = "";

    public ArrayList<GroupMember> getMembers() {
        return members;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isStranger() {
        return stranger;
    }

    /**
     * 按 id 与来源找成员，没有时返回 null。
     */
    public GroupMember getMember(String memberId, int memberSource) {
        // A linear scan that returns the first member whose source and id both match; a member
        // with a null id never matches.
        for (GroupMember member : members) {
            if (member.getSource() == memberSource && member.getId() != null && member.getId().equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    public static Group fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        Group group = new Group();
        group.readJson(object);
        group.currentCount = object.optInt("current_count");
        group.maxCount = object.optInt("max_count");
        group.stranger = object.optBoolean("stranger");
        group.notice = object.optString("notice");
        JSONArray array = object.optJSONArray("members");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped, so members can be shorter than the
                // array.
                JSONObject memberJson = array.optJSONObject(i);
                if (memberJson != null) {
                    group.members.add(GroupMember.fromJson(memberJson));
                }
            }
        }
        return group;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = super.toJson();
        try {
            object.put("current_count", currentCount);
            object.put("max_count", maxCount);
            object.put("stranger", stranger);
            object.put("notice", notice);
            JSONArray array = new JSONArray();
            for (GroupMember member : members) {
                array.put(member.toJson());
            }
            object.put("members", array);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
