/*
 * Maps a group notice to and from JSON as a text string plus a users array of ranges. Each
 * UserSpan writes and reads its own id, source, pos_start and pos_end keys, so encode and decode
 * only loop over the list. showTextCache is not part of the JSON form.
 */
package com.common.gmacs.msg.data;

import android.text.SpannableStringBuilder;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 群通知（入群、退群、改名等）。text 中 users 标出的区间显示时换成成员名字。
 */
public class IMGroupNotificationMsg extends IMMessage {

    public String text = "";
    public List<UserSpan> users = new ArrayList<>();
    public SpannableStringBuilder showTextCache;

    public IMGroupNotificationMsg() {
        super("operation_tip");
    }

    @Override
    public String getPlainText() {
        return text;
    }

    @Override
    public void encode(JSONObject json) {
        // Text is put before the users loop, so a JSONException from any span leaves text written
        // and users absent.
        try {
            json.put("text", text);
            JSONArray array = new JSONArray();
            for (UserSpan span : users) {
                array.put(span.toJson());
            }
            json.put("users", array);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        text = json.optString("text");
        // A fresh list is built on each decode; entries that are not objects are skipped, and a
        // missing users key gives an empty list.
        users = new ArrayList<>();
        JSONArray array = json.optJSONArray("users");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    users.add(UserSpan.fromJson(item));
                }
            }
        }
    }

    /**
     * 文字中的一个用户：id、来源与所在区间。
     */
    public static class UserSpan {
        public String id;
        public int source;
        public int posStart;
        public int posEnd;

        /**
         * Missing keys read as "" for id and 0 for source and both positions, so an absent range
         * becomes 0..0.
         */
        static UserSpan fromJson(JSONObject json) {
            UserSpan span = new UserSpan();
            span.id = json.optString("id");
            span.source = json.optInt("source");
            span.posStart = json.optInt("pos_start");
            span.posEnd = json.optInt("pos_end");
            return span;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("source", source);
            json.put("pos_start", posStart);
            json.put("pos_end", posEnd);
            return json;
        }
    }
}
