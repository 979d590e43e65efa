/*
 * Tip left after a message is changed, with an optional range of mText that is replaced by the
 * operator's name. canReplaceName gates that replacement. decode falls back to -1 for a missing
 * range, so such a message never passes the gate. The cached spannableString is not part of the
 * JSON form.
 */
package com.common.gmacs.msg.data;

import android.text.SpannableStringBuilder;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 撤回等修改后留下的提示，例如“你撤回了一条消息”。replaceStart..replaceEnd 是要换成操作人名字的部分；
 * replacedMessageText 是被撤回的原文（原消息为文本时可重新编辑）。
 */
public class IMModifyMsg extends IMMessage {

    public String mText = "";
    public int replaceStart = -1;
    public int replaceEnd = -1;
    public CharSequence replacedMessageText = "";
    public String originShowType = "";
    public SpannableStringBuilder spannableString;

    public IMModifyMsg() {
        super("modify_msg");
    }

    /**
     * True only when 0 <= replaceStart < replaceEnd <= mText length; for text of length 8, the
     * range 0..2 passes while 0..0 or 3..9 fail.
     */
    public boolean canReplaceName() {
        return mText != null && replaceStart >= 0 && replaceEnd <= mText.length() && replaceStart < replaceEnd;
    }

    public boolean isOriginMessageTextType() {
        return "text".equals(originShowType);
    }

    @Override
    public String getPlainText() {
        return mText;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("text", mText);
            json.put("replace_start", replaceStart);
            json.put("replace_end", replaceEnd);
            // Only the string form is stored, so any spans on the recalled text are lost and
            // decode returns it as a plain String.
            json.put("replaced_text", replacedMessageText == null ? "" : replacedMessageText.toString());
            json.put("origin_show_type", originShowType);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        mText = json.optString("text");
        replaceStart = json.optInt("replace_start", -1);
        replaceEnd = json.optInt("replace_end", -1);
        replacedMessageText = json.optString("replaced_text");
        originShowType = json.optString("origin_show_type");
    }
}
