/*
 * Card that asks for contact details, stored as a text and a CardContactSpan in one JSON object.
 * encode writes text and then hands that same object to contact. decode rebuilds contact from the
 * whole object rather than from a nested key.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 索要联系方式的名片。
 */
public class IMProvideCardContactInfoMsg extends IMMessage {

    private String text = "";
    private CardContactSpan contact = new CardContactSpan();

    public IMProvideCardContactInfoMsg() {
        super("provide_contactinfo_card");
    }

    public CardContactSpan getContact() {
        return contact;
    }

    @Override
    public String getPlainText() {
        return text;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("text", text);
            contact.toJson(json);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        text = json.optString("text");
        contact = CardContactSpan.fromJson(json);
    }
}
