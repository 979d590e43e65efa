/*
 * Factory methods for passport calls. Each builds a WuBaRequest with a parser that turns the
 * response body into a bean, and returns it unsent. Requests are POST, except when commonRequest
 * gets method "get". Native requests pass through addCommonParams, which adds source, the
 * encrypted fingerprint and the device id; call-specific params are chained on after that.
 * Passwords, and the H5 fields marked for encryption, are passed through
 * RsaCryptService.encryptText. commonRequest is the one builder that adds no common params.
 */
package com.dortefen.loginsdk.network;

import android.text.TextUtils;

import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.LoginBasicInfoBean;
import com.dortefen.loginsdk.model.NameAvatarResponse;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.SliderCodeReqBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.network.factory.NetWorkFactory;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.uc.RsaCryptService;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * The passport requests. Each builds a WuBaRequest with its url, params and parser; the caller
 * sends it with exec. Passwords and the device fingerprint travel RSA-encrypted
 * (RsaCryptService), every other value in clear.
 */
public class PassportRequests {

    /**
     * Has no fields, so one instance serves every request whose answer is a PassportCommonBean.
     */
    private static final ResponseParser<PassportCommonBean> COMMON_PARSER = new ResponseParser<PassportCommonBean>() {
        @Override
        public PassportCommonBean parse(String response) throws Exception {
            return ResponseParser2.parsePassportCommon(response);
        }
    };

    /**
     * Also stores the raw response body on the bean through setJsonResult, so the original json
     * stays available next to the decoded fields.
     */
    private static final ResponseParser<VerifyMsgBean> VERIFY_PARSER = new ResponseParser<VerifyMsgBean>() {
        @Override
        public VerifyMsgBean parse(String response) throws Exception {
            VerifyMsgBean bean = ResponseParser2.parseVerifyMsg(response);
            bean.setJsonResult(response);
            return bean;
        }
    };

    /**
     * Base of most native calls: a POST to url with the common parser and the given callback, plus
     * the common params. Callers chain their own params onto the returned request.
     */
    private static WuBaRequest<PassportCommonBean> post(String url, RequestCallback<PassportCommonBean> callback) {
        WuBaRequest<PassportCommonBean> request = new WuBaRequest.PostRequestBuilder<PassportCommonBean>(url)
                .setParser(COMMON_PARSER)
                .setCallback(callback);
        addCommonParams(request);
        return request;
    }

    /**
     * Every native request names its app, and carries the encrypted device fingerprint.
     */
    private static void addCommonParams(WuBaRequest<?> request) {
        request.addParam("source", LoginSetting.appId);
        // The fingerprint is the NetWorkFactory.fillTemplate result, encrypted; the device id
        // comes from UserInfoStore.
        request.addParam("rsafingerpoint", RsaCryptService.encryptText(NetWorkFactory.fillTemplate()));
        request.addParam("deviceid", UserInfoStore.getLoginDeviceId());
    }

    // ---------------------------------------------------------------- login

    public static WuBaRequest<PassportCommonBean> loginWithAccountPassword(String userName, String password,
                                                                          RequestCallback<PassportCommonBean> callback) {
        // Only the password is encrypted; the user name is sent as given.
        return post(LoginUrls.doLoginUrl(), callback)
                .addParam("username", userName)
                .addParam("password", RsaCryptService.encryptText(password));
    }

    public static WuBaRequest<PassportCommonBean> loginWithPhone(String verifyType, String phone, String phoneCode,
                                                                String tokenCode, String vcode, String vcodeKey,
                                                                SliderCodeReqBean slider,
                                                                RequestCallback<PassportCommonBean> callback) {
        // A null verifyType, vcode or vcodeKey is sent as an empty string, while phone, phoneCode
        // and tokenCode are passed on as given.
        WuBaRequest<PassportCommonBean> request = post(LoginUrls.mobileLoginUrl(), callback)
                .addParam("mobile", phone)
                .addParam("mobilecode", phoneCode)
                .addParam("tokencode", tokenCode)
                .addParam("verifytype", verifyType == null ? "" : verifyType)
                .addParam("vcode", vcode == null ? "" : vcode)
                .addParam("vcodekey", vcodeKey == null ? "" : vcodeKey);
        // Slider params come last and only when a slider is passed.
        addSlider(request, slider);
        return request;
    }

    public static WuBaRequest<PassportCommonBean> phoneRegister(String phone, String smsCode, String password,
                                                               String tokenCode, String userName, String vcode,
                                                               String vcodeKey, SliderCodeReqBean slider,
                                                               RequestCallback<PassportCommonBean> callback) {
        // The same pattern as loginWithPhone, plus the encrypted password and a user name that is
        // empty when none is given.
        WuBaRequest<PassportCommonBean> request = post(LoginUrls.mobileRegUrl(), callback)
                .addParam("mobile", phone)
                .addParam("mobilecode", smsCode)
                .addParam("password", RsaCryptService.encryptText(password))
                .addParam("tokencode", tokenCode)
                .addParam("username", userName == null ? "" : userName)
                .addParam("vcode", vcode == null ? "" : vcode)
                .addParam("vcodekey", vcodeKey == null ? "" : vcodeKey);
        addSlider(request, slider);
        return request;
    }

    public static WuBaRequest<PassportCommonBean> gatewayLogin(String appId, String sessionId, String gatewayData,
                                                              int operator, RequestCallback<PassportCommonBean> callback) {
        // operator is sent as its decimal string, for example 2 becomes "2".
        return post(LoginUrls.gatewayLoginUrl(), callback)
                .addParam("appid", appId == null ? "" : appId)
                .addParam("sessionid", sessionId)
                .addParam("gatewaydata", gatewayData)
                .addParam("operator", String.valueOf(operator));
    }

    /**
     * Logs in with a third party's auth code (WeChat: "weixin").
     */
    public static WuBaRequest<PassportCommonBean> oauthLogin(String thirdType, String appId, String authCode,
                                                            RequestCallback<PassportCommonBean> callback) {
        // thirdType names the provider, and authCode is the code that provider issued; a null
        // appId becomes "".
        return post(LoginUrls.oauthLoginV2Url(), callback)
                .addParam("type", thirdType)
                .addParam("appid", appId == null ? "" : appId)
                .addParam("code", authCode);
    }

    public static WuBaRequest<PassportCommonBean> thirdBind(String thirdType, String appId, String authCode,
                                                           RequestCallback<PassportCommonBean> callback) {
        // Sends the same params as oauthLogin, but to the bind url.
        return post(LoginUrls.bindV2Url(), callback)
                .addParam("type", thirdType)
                .addParam("appid", appId == null ? "" : appId)
                .addParam("code", authCode);
    }

    public static WuBaRequest<PassportCommonBean> thirdUnbind(String thirdType, RequestCallback<PassportCommonBean> callback) {
        // Only the third-party type is sent, on top of the common params.
        return post(LoginUrls.unbindUrl(), callback)
                .addParam("type", thirdType);
    }

    public static WuBaRequest<PassportCommonBean> retrievePassword(String phone, String password, String phoneCode,
                                                                  String tokenCode, RequestCallback<PassportCommonBean> callback) {
        // The new password is encrypted, and the code and token code are sent as given.
        return post(LoginUrls.forgetPwdUrl(), callback)
                .addParam("mobile", phone)
                .addParam("password", RsaCryptService.encryptText(password))
                .addParam("mobilecode", phoneCode)
                .addParam("tokencode", tokenCode);
    }

    public static WuBaRequest<PassportCommonBean> ajkSwapTicket(String memberId, String memberToken, String imei,
                                                               String macId, String appName, String cv,
                                                               RequestCallback<PassportCommonBean> callback) {
        // Posts to the same exchange url as swapTicket, but with a separate set of params.
        return post(LoginUrls.ticketExchangeUrl(), callback)
                .addParam("memberid", memberId)
                .addParam("membertoken", memberToken)
                .addParam("imei", imei)
                .addParam("macid", macId)
                .addParam("appname", appName)
                .addParam("cv", cv);
    }

    public static WuBaRequest<PassportCommonBean> swapTicket(String tpCookie, String tpValue, String openId, String token,
                                                            String tokenType, String goThrough,
                                                            RequestCallback<PassportCommonBean> callback) {
        return post(LoginUrls.ticketExchangeUrl(), callback)
                .addParam("tpcookie", tpCookie)
                .addParam("tpvalue", tpValue)
                .addParam("openid", openId)
                .addParam("token", token)
                .addParam("tokentype", tokenType)
                .addParam("gothrough", goThrough);
    }

    public static WuBaRequest<PassportCommonBean> loginByDirectUrl(String directUrl, RequestCallback<PassportCommonBean> callback) {
        // directUrl is used as given, with only the common params and no others.
        return post(directUrl, callback);
    }

    // ---------------------------------------------------------------- codes

    /**
     * voiceType 0 sends an SMS, 1 a voice call.
     */
    public static WuBaRequest<VerifyMsgBean> requestPhoneCode(String phone, String codeType, String vcode, String vcodeKey,
                                                             String warnKey, int voiceType, String sliderToken,
                                                             SliderCodeReqBean slider, RequestCallback<VerifyMsgBean> callback) {
        // Uses VERIFY_PARSER, so the answer carries the token code, code length, countdown and raw
        // json. This builder does not go through post because its bean type differs.
        WuBaRequest<VerifyMsgBean> request = new WuBaRequest.PostRequestBuilder<VerifyMsgBean>(LoginUrls.mobileCodeUrl())
                .setParser(VERIFY_PARSER)
                .setCallback(callback);
        addCommonParams(request);
        // A null codeType becomes "0". voiceType goes out as its number, so 0 becomes "0" and 1
        // becomes "1".
        request.addParam("mobile", phone)
                .addParam("codetype", codeType == null ? "0" : codeType)
                .addParam("voicetype", String.valueOf(voiceType))
                .addParam("vcode", vcode == null ? "" : vcode)
                .addParam("vcodekey", vcodeKey == null ? "" : vcodeKey)
                .addParam("warnkey", warnKey == null ? "" : warnKey)
                .addParam("slidertoken", sliderToken == null ? "" : sliderToken);
        // When a slider is given, addSlider adds its own slidertoken param after the sliderToken
        // argument's value.
        addSlider(request, slider);
        return request;
    }

    private static void addSlider(WuBaRequest<?> request, SliderCodeReqBean slider) {
        // A null slider adds nothing; null fields inside a slider are sent as "".
        if (slider != null) {
            request.addParam("slidersessionid", slider.sessionId == null ? "" : slider.sessionId);
            request.addParam("slidertoken", slider.token == null ? "" : slider.token);
        }
    }

    // ---------------------------------------------------------------- user

    public static WuBaRequest<LoginBasicInfoBean> requestBasicInfo(RequestCallback<LoginBasicInfoBean> callback) {
        // Has its own parser because the answer decodes into LoginBasicInfoBean, plus the common
        // params.
        WuBaRequest<LoginBasicInfoBean> request = new WuBaRequest.PostRequestBuilder<LoginBasicInfoBean>(LoginUrls.userInfoUrl())
                .setParser(new ResponseParser<LoginBasicInfoBean>() {
                    @Override
                    public LoginBasicInfoBean parse(String response) throws Exception {
                        return ResponseParser2.parseLoginBasicInfo(response);
                    }
                })
                .setCallback(callback);
        addCommonParams(request);
        return request;
    }

    public static WuBaRequest<PassportCommonBean> checkPpu(RequestCallback<PassportCommonBean> callback) {
        // Sends only the common params.
        return post(LoginUrls.validateUrl(), callback);
    }

    public static WuBaRequest<PassportCommonBean> switchAccountCheckPpu(RequestCallback<PassportCommonBean> callback) {
        return post(LoginUrls.validateSwitchAccountUrl(), callback);
    }

    public static WuBaRequest<PassportCommonBean> checkMobile(RequestCallback<PassportCommonBean> callback) {
        return post(LoginUrls.checkMobileUrl(), callback);
    }

    /**
     * The server logout, with the tickets it ends; its result is not needed.
     */
    public static WuBaRequest<PassportCommonBean> buildLogoutRequest(Map<String, String> cookies) {
        // Built with a null callback. Cookies are joined in the map's iteration order, for example
        // {a=1, b=2} gives "a=1; b=2".
        WuBaRequest<PassportCommonBean> request = post(LoginUrls.logoutUrl(), null);
        StringBuilder cookie = new StringBuilder();
        if (cookies != null) {
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                cookie.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        // The Cookie header is set even when cookies is null or empty, and then holds "".
        request.getHeaderParams().put("Cookie", cookie.toString());
        return request;
    }

    public static WuBaRequest<NameAvatarResponse> uploadUserInfo(String codeToken, String url, String text, File file,
                                                                String fileName, String userId, String extendMap,
                                                                RequestCallback<NameAvatarResponse> callback) {
        // Posts to the url the caller passes, with the common params added.
        WuBaRequest<NameAvatarResponse> request = new WuBaRequest.PostRequestBuilder<NameAvatarResponse>(url)
                .setParser(new ResponseParser<NameAvatarResponse>() {
                    @Override
                    public NameAvatarResponse parse(String response) throws Exception {
                        return ResponseParser2.parseNameAvatar(response);
                    }
                })
                .setCallback(callback);
        addCommonParams(request);
        // Any null text field is sent as "".
        request.addParam("codetoken", codeToken == null ? "" : codeToken)
                .addParam("nickname", text == null ? "" : text)
                .addParam("filename", fileName == null ? "" : fileName)
                .addParam("userid", userId == null ? "" : userId)
                .addParam("extendmap", extendMap == null ? "" : extendMap);
        if (file != null) {
            // The file goes as a part named "face"; without a file only the text fields are sent.
            request.setFile("face", file);
        }
        return request;
    }

    // ---------------------------------------------------------------- biometric

    public static WuBaRequest<PassportCommonBean> biometricOpenInit(int fingerSceneId, RequestCallback<PassportCommonBean> callback) {
        // The scene id is sent as its decimal string.
        return post(LoginUrls.fingerTokenUrl(), callback)
                .addParam("fingersceneid", String.valueOf(fingerSceneId));
    }

    public static WuBaRequest<PassportCommonBean> biometricLoginInit(UserBiometricBean bean, RequestCallback<PassportCommonBean> callback) {
        // bean is dereferenced directly, so it must not be null; a null biometric token is sent as
        // "".
        return post(LoginUrls.fingerLoginInitUrl(), callback)
                .addParam("uid", bean.getUid())
                .addParam("biometrictype", String.valueOf(bean.getBiometricType()))
                .addParam("biometrictoken", bean.getBiometricToken() == null ? "" : bean.getBiometricToken())
                .addParam("fingersceneid", String.valueOf(bean.getFingerSceneId()));
    }

    public static WuBaRequest<PassportCommonBean> biometricClose(int closeType, int fingerSceneId, String biometricToken,
                                                                String account, RequestCallback<PassportCommonBean> callback) {
        // The ints go out as decimal strings; a null token or account is sent as "".
        return post(LoginUrls.fingerCloseUrl(), callback)
                .addParam("closetype", String.valueOf(closeType))
                .addParam("fingersceneid", String.valueOf(fingerSceneId))
                .addParam("biometrictoken", biometricToken == null ? "" : biometricToken)
                .addParam("account", account == null ? "" : account);
    }

    // ---------------------------------------------------------------- challenges

    public static WuBaRequest<PassportCommonBean> faceChallenge(String appId, String verifyType, String verifyCode, String ext,
                                                               String sessionId, String challengeToken,
                                                               RequestCallback<PassportCommonBean> callback) {
        // Only appId gets a default of ""; the other strings are passed on as given.
        return post(LoginUrls.faceCheckUrl(), callback)
                .addParam("appid", appId == null ? "" : appId)
                .addParam("verifytype", verifyType)
                .addParam("verifycode", verifyCode)
                .addParam("ext", ext)
                .addParam("sessionid", sessionId)
                .addParam("challengetoken", challengeToken);
    }

    public static WuBaRequest<PassportCommonBean> gatewayChallenge(String appId, String sessionId, String challengeToken,
                                                                  String gatewayData, int operator,
                                                                  RequestCallback<PassportCommonBean> callback) {
        // The same fields as gatewayLogin, plus the challenge's session id and token.
        return post(LoginUrls.gatewayCheckUrl(), callback)
                .addParam("appid", appId == null ? "" : appId)
                .addParam("sessionid", sessionId)
                .addParam("challengetoken", challengeToken)
                .addParam("gatewaydata", gatewayData)
                .addParam("operator", String.valueOf(operator));
    }

    public static WuBaRequest<PassportCommonBean> ensureFaceVerify(int verifyCode, String sessionId, String faceType, String ext,
                                                                  RequestCallback<PassportCommonBean> callback) {
        // verifyCode is an int here and is sent as its decimal string.
        return post(LoginUrls.checkFaceUrl(), callback)
                .addParam("verifycode", String.valueOf(verifyCode))
                .addParam("sessionid", sessionId)
                .addParam("facetype", faceType)
                .addParam("ext", ext);
    }

    public static WuBaRequest<PassportCommonBean> requestQRInit(String authSchema, String token, RequestCallback<PassportCommonBean> callback) {
        // QR init and QR auth send the same two params, "" when null, and differ only in url.
        return post(LoginUrls.scanInitUrl(), callback)
                .addParam("param", authSchema == null ? "" : authSchema)
                .addParam("token", token == null ? "" : token);
    }

    public static WuBaRequest<PassportCommonBean> requestQRAuth(String authSchema, String token, RequestCallback<PassportCommonBean> callback) {
        return post(LoginUrls.scanCheckUrl(), callback)
                .addParam("param", authSchema == null ? "" : authSchema)
                .addParam("token", token == null ? "" : token);
    }

    // ---------------------------------------------------------------- H5 requests

    /**
     * A request an H5 page asks for: its clear data as they are, the data to encrypt through
     * RsaCryptService and the rest unencrypted. The page gets the server's json back.
     */
    public static WuBaRequest<PassportCommonBean> hybridRequest(String url, String method, JSONObject encryptData,
                                                               JSONObject unencryptData, JSONObject clearData,
                                                               RequestCallback<PassportCommonBean> callback) {
        // The common params are added after the page's data.
        WuBaRequest<PassportCommonBean> request = commonRequest(url, method, encryptData, unencryptData, clearData, callback);
        addCommonParams(request);
        return request;
    }

    public static WuBaRequest<PassportCommonBean> commonRequest(String url, String method, JSONObject encryptData,
                                                               JSONObject unencryptData, JSONObject clearData,
                                                               RequestCallback<PassportCommonBean> callback) {
        // Any method other than "get", ignoring case, builds a POST; that includes null.
        WuBaRequest<PassportCommonBean> request = "get".equalsIgnoreCase(method)
                ? new WuBaRequest.GetRequest<PassportCommonBean>(url)
                : new WuBaRequest.PostRequestBuilder<PassportCommonBean>(url);
        // setNative(false) marks the request as coming from a page rather than from the SDK
        // itself.
        request.setParser(COMMON_PARSER).setCallback(callback).setNative(false);
        // Decides whether the page's fields go into the url query or into the body params.
        boolean isGet = request instanceof WuBaRequest.GetRequest;
        // Order: clear data, then unencrypted data, then encrypted data. For a GET, a key that
        // appears in several objects keeps the last value put, so an encrypted value replaces a
        // plain one.
        putAll(request, clearData, false, isGet);
        putAll(request, unencryptData, false, isGet);
        putAll(request, encryptData, true, isGet);
        return request;
    }

    private static void putAll(WuBaRequest<?> request, JSONObject data, boolean encrypt, boolean query) {
        if (data == null) {
            return;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A missing or null lookup falls back to ""; other values are taken in their string
            // form.
            String value = data.optString(key, "");
            // Empty values are not encrypted and go out as "".
            if (encrypt && !TextUtils.isEmpty(value)) {
                value = RsaCryptService.encryptText(value);
            }
            if (query) {
                // Query values are written straight into the url param map rather than through
                // addParam.
                request.getUrlParams().put(key, value);
            } else {
                request.addParam(key, value);
            }
        }
    }
}
