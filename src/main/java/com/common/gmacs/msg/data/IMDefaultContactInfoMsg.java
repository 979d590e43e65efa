/*
 * Contact-info card content: a text, a check code and a name span, all kept as flat keys of one
 * JSON object.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认联系方式名片：凭 checkCode 查看对方的联系方式。
 */
public class IMDefaultContactInfoMsg extends IMMessage {

    private String text = "";
    private String checkCode = "";
    private CardContactSpan cardContact = new CardContactSpan();

    public IMDefaultContactInfoMsg() {
        super("default_contactinfo_card");
    }

    public String getCheckCode() {
        return checkCode;
    }

    public CardContactSpan getCardContact() {
        return cardContact;
    }

    @Override
    public String getPlainText() {
        // The card's own text serves as the summary line, and it is empty when the key was
        // missing.
        return text;
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("text", text);
            json.put("check_code", checkCode);
            // The span writes pos_start and pos_end beside text and check_code, not under a key of
            // its own.
            cardContact.toJson(json);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void decode(JSONObject json) {
        text = json.optString("text");
        checkCode = json.optString("check_code");
        cardContact = CardContactSpan.fromJson(json);
    }
}
