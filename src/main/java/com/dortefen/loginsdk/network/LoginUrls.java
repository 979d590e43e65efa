/*
 * Builds the passport endpoint URLs from LoginSetting.passportUrl, bizPath and appId, which are
 * read again on every call, so a change to LoginSetting affects every URL built afterwards. Five
 * section bases put auth/, thd/, sec/, usr/ or third/ between passportUrl and bizPath, and baseUrl
 * omits the section. Each endpoint method passes one base and a relative path to
 * UrlHelper.appendPath. Some paths carry a query string with appId, and a few URLs skip the bases
 * altogether.
 */
package com.dortefen.loginsdk.network;

import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.utils.UrlHelper;

/**
 * @describe URL 定义 生产 Passport URL
 */
public class LoginUrls {

    /**
     * Plain concatenation with no separator inserted: with passportUrl "P/" and bizPath "b" the
     * result is "P/auth/b". passportUrl must therefore end in "/" for the section to be its own
     * segment, and the other section bases below follow the same pattern.
     */
    public static final String authBaseUrl() {
        return LoginSetting.passportUrl + "auth/" + LoginSetting.bizPath;
    }

    public static final String thdBaseUrl() {
        return LoginSetting.passportUrl + "thd/" + LoginSetting.bizPath;
    }

    public static final String secBaseUrl() {
        return LoginSetting.passportUrl + "sec/" + LoginSetting.bizPath;
    }

    public static final String usrBaseUrl() {
        return LoginSetting.passportUrl + "usr/" + LoginSetting.bizPath;
    }

    /**
     * third/ is a separate base from thd/; in this class only bindChangeUrl uses it.
     */
    public static final String thirdBaseUrl() {
        return LoginSetting.passportUrl + "third/" + LoginSetting.bizPath;
    }

    /**
     * Plain base: bizPath comes directly after passportUrl, with no section segment.
     */
    public static final String baseUrl() {
        return LoginSetting.passportUrl + LoginSetting.bizPath;
    }

    /**
     * The thd-based methods from here down share one base and differ only in their path, including
     * any v1/ or v2/ prefix, so each version is a separate endpoint string.
     */
    public static final String directLoginUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "directlogin/android");
    }

    public static final String refreshUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "refresh/android");
    }

    public static final String bindChangeUrl() {
        return UrlHelper.appendPath(thirdBaseUrl(), "app/bind_change");
    }

    /**
     * Marked deprecated; oauthLoginV2Url builds the v2 path on the same base.
     */
    @Deprecated
    public static final String oauthLoginUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "oauthlogin/android");
    }

    public static final String oauthLoginV2Url() {
        return UrlHelper.appendPath(thdBaseUrl(), "v2/oauthlogin/android");
    }

    public static final String bindAndroidUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "bind/android");
    }

    public static final String unbindUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "unbind/android");
    }

    public static final String changeBindAndroidUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "changebind/android");
    }

    public static final String changeBindV1Url() {
        return UrlHelper.appendPath(thdBaseUrl(), "v1/changebind/android");
    }

    public static final String changeBindV2Url() {
        return UrlHelper.appendPath(thdBaseUrl(), "v2/changebind/android");
    }

    public static final String dataBindUrl() {
        return UrlHelper.appendPath(thdBaseUrl(), "databind/android");
    }

    public static final String bindV2Url() {
        return UrlHelper.appendPath(thdBaseUrl(), "v2/bind/android");
    }

    public static final String oauthBindV2Url() {
        return UrlHelper.appendPath(thdBaseUrl(), "v2/oauthbind/android");
    }

    /**
     * Same path as secMobileCodeUrl but under baseUrl instead of secBaseUrl, so the two resolve to
     * different endpoints; validCodeUrl and secValidCodeUrl differ the same way.
     */
    public static final String mobileCodeUrl() {
        return UrlHelper.appendPath(baseUrl(), "mobile/getcode");
    }

    public static final String validCodeUrl() {
        return UrlHelper.appendPath(baseUrl(), "validcode/get");
    }

    public static final String doLoginUrl() {
        return UrlHelper.appendPath(baseUrl(), "login/app/dologin");
    }

    public static final String gatewayLoginUrl() {
        return UrlHelper.appendPath(baseUrl(), "gateway/app/login");
    }

    public static final String ticketExchangeUrl() {
        return UrlHelper.appendPath(baseUrl(), "ticketexchange/app/login");
    }

    public static final String mobileLoginUrl() {
        return UrlHelper.appendPath(baseUrl(), "mobile/app/login");
    }

    public static final String fingerLoginInitUrl() {
        return UrlHelper.appendPath(baseUrl(), "finger/android/login/init");
    }

    public static final String fingerLoginUrl() {
        return UrlHelper.appendPath(baseUrl(), "finger/android/login");
    }

    public static final String soterLoginUrl() {
        return UrlHelper.appendPath(baseUrl(), "finger/soter/login");
    }

    public static final String proxyRegUrl() {
        return UrlHelper.appendPath(baseUrl(), "proxy/app/reg");
    }

    public static final String forgetPwdUrl() {
        return UrlHelper.appendPath(baseUrl(), "forget/app/forgetpassword");
    }

    public static final String logoutUrl() {
        return UrlHelper.appendPath(baseUrl(), "logout");
    }

    public static final String userInfoUrl() {
        return UrlHelper.appendPath(baseUrl(), "user/info");
    }

    /**
     * checkFaceUrl and faceCheckUrl are both sec-based but use different paths: face/checkface
     * versus challenge/face/app/check.
     */
    public static final String checkFaceUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "face/checkface");
    }

    public static final String fingerSupportUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/support");
    }

    /**
     * Builds exactly the same string as fingerSecTokenUrl.
     */
    public static final String fingerTokenUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/token");
    }

    public static final String fingerAuthKeyUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/authkey");
    }

    public static final String fingerSecTokenUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/token");
    }

    public static final String fingerAskUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/ask");
    }

    public static final String fingerCloseUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/close");
    }

    public static final String fingerOpenUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/open");
    }

    public static final String fingerVerifyUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "finger/android/verify");
    }

    /**
     * The challenge/ endpoints share the sec base; scan has both init and check paths, while face
     * and gateway have only a check path.
     */
    public static final String scanInitUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "challenge/scan/app/init");
    }

    public static final String scanCheckUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "challenge/scan/app/check");
    }

    public static final String faceCheckUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "challenge/face/app/check");
    }

    public static final String gatewayCheckUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "challenge/gateway/app/check");
    }

    public static final String challengeBindUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "challengebind/app/bind");
    }

    /**
     * The only endpoint built on usrBaseUrl.
     */
    public static final String saveUserInfoUrl() {
        return UrlHelper.appendPath(usrBaseUrl(), "save/app/userinfo");
    }

    public static final String saveUserInfoHttpsUrl() {
        // Fixed absolute URL. It ignores passportUrl and bizPath, so changing LoginSetting
        // does not affect it.
        return "https://account.example/save/app/userinfo";
    }

    public static final String confirmPwdUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "confirmpwdchallenge/app/confirm");
    }

    /**
     * validateUrl and validateSwitchAccountUrl both sit under ppu/ on baseUrl.
     */
    public static final String validateUrl() {
        return UrlHelper.appendPath(baseUrl(), "ppu/validate");
    }

    public static final String secMobileCodeUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "mobile/getcode");
    }

    public static final String secValidCodeUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "validcode/get");
    }

    public static final String warnRemoveUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "warn/app/remove");
    }

    public static final String featureRemoveUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "feature/app/remove");
    }

    /**
     * The auth-based endpoints are built from here on. authCodeUrl's path has no app/ or android/
     * prefix, unlike the others.
     */
    public static final String authInitUrl() {
        return UrlHelper.appendPath(authBaseUrl(), "app/init");
    }

    public static final String androidConfigUrl() {
        return UrlHelper.appendPath(authBaseUrl(), "android/config");
    }

    public static final String doAuthUrl() {
        return UrlHelper.appendPath(authBaseUrl(), "app/doauth");
    }

    public static final String authCodeUrl() {
        return UrlHelper.appendPath(authBaseUrl(), "getauthcode");
    }

    /**
     * Returns a format template, not a usable URL. It has three %s slots, filled in order: the
     * section segment before bizPath, the segment after "bootpage/", and the entranceid value.
     * Only source is filled here, with appId appended as is.
     */
    public static final String bootPageUrl() {
        // For example, String.format(bootPageUrl(), "sec", "k", "e") gives passportUrl + "sec/" +
        // bizPath + "/bootpage/k?entranceid=e&source=" + appId. Because the result is used as a
        // format string, a "%" inside passportUrl, bizPath or appId would also be read as a format
        // specifier.
        return LoginSetting.passportUrl + "%s/"+ LoginSetting.bizPath+"/bootpage/%s?entranceid=%s&source=" + LoginSetting.appId;
    }

    public static String configUrl() {
        return UrlHelper.appendPath(baseUrl(), "app/config");
    }

    public static String emailForgetPwdUrl() {
        return UrlHelper.appendPath(baseUrl(), "email/app/forgetpassword");
    }

    public static String emailSendCodeUrl() {
        return UrlHelper.appendPath(baseUrl(), "email/app/sendmailcode");
    }

    public static String userCenterUrl() {
        // The query string is part of the path handed to appendPath, and appId is concatenated
        // without encoding, so it must hold only characters allowed in a query value.
        return UrlHelper.appendPath(secBaseUrl(), "usercenter/app/index?source=" + LoginSetting.appId);
    }

    public static String complainUrl() {
        // passportCallBackType is fixed at 3 here. The envircheck UI URLs below fix it at 1 and
        // add a type value: 1 for modifypwd and 6 for changebind.
        return UrlHelper.appendPath(secBaseUrl(), "complainv2/app/index?passportCallBackType=3&source=" + LoginSetting.appId);
    }

    public static final String modifyPwdUiUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "envircheck/modifypwd/app/ui?type=1&passportCallBackType=1&source=" + LoginSetting.appId);
    }

    public static String realUrl() {
        // Sits directly under passportUrl, with no section and no bizPath.
        return UrlHelper.appendPath(LoginSetting.passportUrl, "common/getrealurl");
    }

    public static final String changeBindUiUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "envircheck/changebind/app/ui?type=6&passportCallBackType=1&source=" + LoginSetting.appId);
    }

    public static final String bindMobileUiUrl() {
        return UrlHelper.appendPath(secBaseUrl(), "bindmobile/app/ui?source=" + LoginSetting.appId);
    }

    public static final String unsubscribeUiUrl() {
        // Writes "sec/" itself without bizPath, so this differs from secBaseUrl-based URLs.
        return UrlHelper.appendPath(LoginSetting.passportUrl, "sec/unsubscribe/app/ui?source=" + LoginSetting.appId);
    }

    /**
     * mobileRegUrl and mobileAuthUrl use different bases: mobile/app/doreg under baseUrl, and
     * app/mobileauth under authBaseUrl.
     */
    public static final String mobileRegUrl() {
        return UrlHelper.appendPath(baseUrl(), "mobile/app/doreg");
    }

    public static final String mobileAuthUrl() {
        return UrlHelper.appendPath(authBaseUrl(), "app/mobileauth");
    }

    public static String gatewayAuthUrl() {
        return UrlHelper.appendPath(authBaseUrl(), "app/gatewayauth");
    }

    public static String validateSwitchAccountUrl() {
        return UrlHelper.appendPath(baseUrl(), "ppu/validateswitchaccount");
    }

    public static String emailRegisterUrl() {
        return UrlHelper.appendPath(baseUrl(), "emailreg/app/doregister");
    }

    /**
     * Sits beside gatewayLoginUrl under gateway/app/ on baseUrl, unlike gatewayCheckUrl and
     * gatewayAuthUrl, which use the sec and auth bases.
     */
    public static String checkMobileUrl() {
        return UrlHelper.appendPath(baseUrl(), "gateway/app/checkmobile");
    }
}
