/*
 * Group invite card content whose fields map one to one onto JSON keys, with member avatars kept
 * as a string array.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入群邀请卡片。default_text 中 pos_start..pos_end 是邀请人名字的占位。
 */
public class IMGroupInviteCardMsg extends IMMessage {

    public String title = "";
    public String default_text = "";
    /**
     * Positions inside default_text, stored as decoded; nothing keeps them in range or start
     * before end.
     */
    public int pos_start;
    public int pos_end;
    public String groupId = "";
    public int groupSource;
    public String invite_id = "";
    public String[] membersAvatar = new String[0];
    public String membersName = "";

    public IMGroupInviteCardMsg() {
        super("invitee_agreement");
    }

    @Override
    public String getPlainText() {
        // The title follows the fixed label and is empty when none was decoded.
        return "[群邀请]" + title;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("title", title);
            json.put("default_text", default_text);
            json.put("pos_start", pos_start);
            json.put("pos_end", pos_end);
            json.put("group_id", groupId);
            json.put("group_source", groupSource);
            json.put("invite_id", invite_id);
            // Arrays.asList wraps the array as a list so JSONArray can take it as a collection; an
            // empty array writes [].
            json.put("members_avatar", new JSONArray(java.util.Arrays.asList(membersAvatar)));
            json.put("members_name", membersName);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        title = json.optString("title");
        default_text = json.optString("default_text");
        pos_start = json.optInt("pos_start");
        pos_end = json.optInt("pos_end");
        groupId = json.optString("group_id");
        groupSource = json.optInt("group_source");
        invite_id = json.optString("invite_id");
        // A missing or non-array key gives an empty array, never null.
        membersAvatar = toArray(json.optJSONArray("members_avatar"));
        membersName = json.optString("members_name");
    }

    private static String[] toArray(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.length()];
        // Each entry becomes its string form through optString, so numbers in the array turn into
        // text.
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }
}
