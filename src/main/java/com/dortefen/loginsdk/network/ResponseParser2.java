/*
 * Turns JSON response text into model beans. parseAuthInfo, parseLoginBasicInfo and
 * parsePassportCommon share one pattern: parse the text, store it with setJsonResult, then let the
 * bean decode itself, so malformed text throws to the caller. parseNameAvatar reads its fields
 * directly. parseVerifyMsg and parseWos swallow parse and decode exceptions and return an
 * undecoded bean instead.
 */
package com.dortefen.loginsdk.network;

import android.text.TextUtils;

import com.dortefen.loginsdk.model.AuthInfoBean;
import com.dortefen.loginsdk.model.LoginBasicInfoBean;
import com.dortefen.loginsdk.model.NameAvatarResponse;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.model.WosBean;
import com.dortefen.loginsdk.utils.TextChecker;

import org.json.JSONObject;

/**
 * @describe Response 解析 控制器
 */
public final class ResponseParser2 {
    public static AuthInfoBean parseAuthInfo(String jsonInfo) throws Exception {
        JSONObject infoObj = new JSONObject(jsonInfo);
        AuthInfoBean authInfo = new AuthInfoBean();
        authInfo.setJsonResult(jsonInfo);
        authInfo.decode(infoObj);
        return authInfo;
    }

    public static LoginBasicInfoBean parseLoginBasicInfo(String jsonInfo) throws Exception {
        JSONObject infoObj = new JSONObject(jsonInfo);
        LoginBasicInfoBean bean = new LoginBasicInfoBean();
        bean.setJsonResult(jsonInfo);
        bean.decode(infoObj);
        return bean;
    }

    /**
     * 获取用户昵称和头像
     */
    public static NameAvatarResponse parseNameAvatar(String jsonInfo) throws Exception {
        JSONObject infoObj = new JSONObject(jsonInfo);
        // A missing code falls back to -12, and an empty msg falls back to the message key.
        int code = infoObj.optInt("code", -12);
        String msg = infoObj.optString("msg");
        if (TextUtils.isEmpty(msg)) {
            msg = infoObj.optString("message");
        }
        // A missing data object is replaced by an empty one, so avatar, name and birthday become
        // "" and sex becomes 0 instead of failing.
        JSONObject dataObj = infoObj.optJSONObject("data");
        if (dataObj == null) {
            dataObj = new JSONObject();
        }
        String avatar = dataObj.optString("FACE");
        String name = dataObj.optString("NICKNAME");
        int sex = dataObj.optInt("SEX");
        String birthday = dataObj.optString("BIRTHDAY");
        NameAvatarResponse response =
                new NameAvatarResponse(code, msg, avatar, name, sex, birthday);
        response.setJsonResult(jsonInfo);
        return response;
    }

    public static PassportCommonBean parsePassportCommon(String jsonResult) throws Exception {
        JSONObject dataObj = new JSONObject(jsonResult);
        PassportCommonBean bean = new PassportCommonBean();
        bean.setJsonResult(jsonResult);
        bean.decode(dataObj);
        return bean;
    }

    /**
     * Empty input skips parsing, and a parse or decode exception is only printed; either way the
     * bean comes back without decoded fields. Unlike the strict parsers, the raw text is never
     * stored, and the throws clause still makes callers handle Exception.
     */
    public static VerifyMsgBean parseVerifyMsg(String jsonInfo) throws Exception {
        VerifyMsgBean verifyMsgBean = new VerifyMsgBean();
        try {
            if (!TextChecker.isEmpty(jsonInfo)) {
                JSONObject jsonObject = new JSONObject(jsonInfo);
                verifyMsgBean.decode(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return verifyMsgBean;
    }

    /**
     * Same lenient pattern as parseVerifyMsg, but without a throws clause, so callers need no
     * exception handling.
     */
    public static WosBean parseWos(String jsonInfo) {
        WosBean wosBean = new WosBean();
        try {
            if (!TextChecker.isEmpty(jsonInfo)) {
                JSONObject jsonObject = new JSONObject(jsonInfo);
                wosBean.decode(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wosBean;
    }
}
