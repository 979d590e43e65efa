/*
 * Centered tip whose text may carry Format spans, stored as a text string plus an optional formats
 * array. encode writes each span's start, end, color, bold flag and url. decode rebuilds a
 * SpannableStringBuilder from them, or keeps a plain String when there is nothing to attach.
 * spannableString is a display cache and is not part of the JSON form.
 */
package com.common.gmacs.msg.data;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.format.Format;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 居中的提示。带 formats 时 mText 是挂了 Format 的 SpannableStringBuilder。
 */
public class IMTipMsg extends IMMessage {

    public CharSequence mText = "";
    /**
     * 界面缓存的显示文字。
     */
    public SpannableStringBuilder spannableString;

    public IMTipMsg() {
        super("tip");
    }

    public IMTipMsg(CharSequence text) {
        this();
        this.mText = text == null ? "" : text;
    }

    @Override
    public String getPlainText() {
        return mText == null ? "" : mText.toString();
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("text", getPlainText());
            // Only Spanned text can carry formats; a plain String gets just the text key.
            if (mText instanceof Spanned) {
                Spanned spanned = (Spanned) mText;
                Format[] formats = spanned.getSpans(0, spanned.length(), Format.class);
                if (formats != null && formats.length > 0) {
                    JSONArray array = new JSONArray();
                    for (Format format : formats) {
                        JSONObject item = new JSONObject();
                        item.put("start", spanned.getSpanStart(format));
                        item.put("end", spanned.getSpanEnd(format));
                        item.put("color", format.color);
                        item.put("bold", format.isBold);
                        item.put("url", format.url);
                        array.put(item);
                    }
                    json.put("formats", array);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        String text = json.optString("text");
        JSONArray formats = json.optJSONArray("formats");
        // Without formats, mText becomes a String, so it can't be assumed to be Spanned after
        // decode.
        if (formats == null || formats.length() == 0) {
            mText = text;
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < formats.length(); i++) {
            JSONObject item = formats.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Offsets index the plain text: for "hello", 1..3 is kept while 2..9 or 3..3 is
            // skipped by the check below.
            int start = item.optInt("start");
            int end = item.optInt("end");
            // A range outside the text is skipped rather than thrown.
            if (start < 0 || end > text.length() || start >= end) {
                continue;
            }
            // A missing color falls back to "333333", and EXCLUSIVE_EXCLUSIVE keeps the span from
            // growing when text is typed at either edge.
            builder.setSpan(new Format(item.optString("color", "333333"), item.optBoolean("bold"), item.optString("url")),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mText = builder;
    }
}
