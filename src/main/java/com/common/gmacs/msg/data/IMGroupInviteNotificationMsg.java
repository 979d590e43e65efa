/*
 * Maps a group invite notice to and from one flat JSON object. encode writes the text, the
 * clickable range, the invite id and reason, the operator when it is set, and a targets array.
 * decode reads the same keys back and rebuilds the operator and each target as a new Pair from
 * that entry's id and source. showTextCache is never written or read here.
 */
package com.common.gmacs.msg.data;

import android.text.SpannableStringBuilder;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.pair.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 需群主确认的邀请通知：operator 邀请了 targets。textPosStart..textPosEnd（从 1 计）是可点的“去确认”。
 */
public class IMGroupInviteNotificationMsg extends IMMessage {

    public String text = "";
    public int textPosStart;
    public int textPosEnd;
    public String inviteId = "";
    public String inviteReason = "";
    public Pair operator;
    public ArrayList<Pair> targets = new ArrayList<>();
    /**
     * Not part of the JSON form, so decode leaves it holding whatever it held before.
     */
    public SpannableStringBuilder showTextCache;

    public IMGroupInviteNotificationMsg() {
        super("auth_tip");
    }

    @Override
    public String getPlainText() {
        return text;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("text", text);
            json.put("text_pos_start", textPosStart);
            json.put("text_pos_end", textPosEnd);
            json.put("invite_id", inviteId);
            json.put("invite_reason", inviteReason);
            // The operator key is left out when operator is null, and decode turns a missing key
            // back into null.
            if (operator != null) {
                json.put("operator", operator.toJson());
            }
            JSONArray array = new JSONArray();
            for (Pair target : targets) {
                array.put(target.toJson());
            }
            json.put("targets", array);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        text = json.optString("text");
        textPosStart = json.optInt("text_pos_start");
        textPosEnd = json.optInt("text_pos_end");
        inviteId = json.optString("invite_id");
        inviteReason = json.optString("invite_reason");
        JSONObject op = json.optJSONObject("operator");
        operator = op == null ? null : new Pair(op.optString("id"), op.optInt("source"));
        // decode always replaces the list, so older targets never mix with decoded ones; entries
        // that are not JSON objects are skipped.
        targets = new ArrayList<>();
        JSONArray array = json.optJSONArray("targets");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    targets.add(new Pair(item.optString("id"), item.optInt("source")));
                }
            }
        }
    }
}
