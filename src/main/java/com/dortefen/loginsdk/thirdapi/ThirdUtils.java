/*
 * Static helpers that translate between third-party login platforms and the SDK's own records. A
 * request's operate code is mapped to a platform key ("weixin", "qq", "sina", "accountAccess"),
 * and that same key drives the display-label lookup and the bind-status store with its action log.
 * The QQ bean is flattened into a pipe-joined string, and the injection state of the platform
 * bridges is packed into one bitmask string. Keys match case-insensitively, and unknown keys fall
 * through to an empty or no-op result.
 */
package com.dortefen.loginsdk.thirdapi;

import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.QQAuthInfoBean;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuth;
import com.dortefen.loginsdk.thirdapi.faceapi.FaceVerify;
import com.dortefen.loginsdk.thirdapi.qqauth.QQAuthClient;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboSignInAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;

public class ThirdUtils {

    /**
     * Joins openId, access token, nickname and head in that order with "|", e.g.
     * "id1|tok|nick|headUrl". A null field is appended as the text "null", and a null bean yields
     * "" rather than a string of separators.
     */
    public static String generateQQbeanInfo(QQAuthInfoBean qqbean) {
        if (qqbean == null) {
            return "";
        }
        StringBuilder qqLoginInfo = new StringBuilder();
        qqLoginInfo.append(qqbean.getOpenId()).append("|");
        qqLoginInfo.append(qqbean.getAccess_token()).append("|");
        qqLoginInfo.append(qqbean.getNickName()).append("|");
        qqLoginInfo.append(qqbean.getHead());
        return qqLoginInfo.toString();
    }

    public static String getThirdPlatName(String thirdPlat) {
        // Putting the literal first in equalsIgnoreCase makes a null key fall through to ""
        // instead of throwing.
        if ("qq".equalsIgnoreCase(thirdPlat)) {
            return "QQ";
        } else if ("weixin".equalsIgnoreCase(thirdPlat)) {
            return "微信";
        } else if ("sina".equalsIgnoreCase(thirdPlat)) {
            return "微博";
        } else if ("accountAccess".equalsIgnoreCase(thirdPlat)) {
            return "58账号";
        }
        return "";
    }

    public static String getThirdType(Request request) {
        // Returns null for a null request or for any operate code not in one of the four groups.
        // The keys returned here are the ones accepted by getThirdPlatName and
        // saveThirdBindStatus.
        if (request != null) {
            if (request.getOperate() == 11
                    || request.getOperate() == 18
                    || request.getOperate() == 10
                    || request.getOperate() == 26) {
                return "weixin";
            } else if (request.getOperate() == 24
                    || request.getOperate() == 17
                    || request.getOperate() == 14
                    || request.getOperate() == 9
                    || request.getOperate() == 27) {
                return "qq";
            } else if (request.getOperate() == 25
                    || request.getOperate() == 19
                    || request.getOperate() == 6
                    || request.getOperate() == 32) {
                return "sina";
            } else if (request.getOperate() == 34
                    || request.getOperate() == 39
                    || request.getOperate() == 38) {
                return "accountAccess";
            }
        }
        return null;
    }

    public static void saveThirdBindStatus(String thirdPlat, boolean isBind) {
        // The flag is stored and the bind-success event is logged whether isBind is true or false.
        // An unrecognised key stores and logs nothing.
        if ("qq".equalsIgnoreCase(thirdPlat)) {
            UserInfoStore.setBindQq(isBind);
            LoginActionLog.writeClientLog("loginpersonal", "qqbindsuc", LoginSetting.appId);
        } else if ("weixin".equalsIgnoreCase(thirdPlat)) {
            UserInfoStore.setBindWx(isBind);
            LoginActionLog.writeClientLog("loginpersonal", "weixinbindsuc", LoginSetting.appId);
        } else if ("sina".equalsIgnoreCase(thirdPlat)) {
            UserInfoStore.setBindSina(isBind);
            LoginActionLog.writeClientLog("loginpersonal", "sinabindsuc", LoginSetting.appId);
        } else if ("accountAccess".equalsIgnoreCase(thirdPlat)) {
            UserInfoStore.setFlag("loginsdk_bind_account_access", isBind);
            LoginActionLog.writeClientLog("loginpersonal", "accountaccessbindsuc", LoginSetting.appId);
        }
    }

    public static String generateInjectThirdInfo() {
        // Guest mode short-circuits to "0". The QQ, Weibo, face and biometric checks below would
        // also report false in guest mode.
        if(LoginSetting.isGuestMode()){
            return String.valueOf(0);
        }

        // Bit flags: 1 face, 2 weixin, 4 qq, 8 sina, 0x10 biometric
        int injectInfo = 0;
        // Example: with only QQ and WeChat injected, 4 | 2 gives 6 and the method returns "6".
        if(QQAuthClient.isInject()){
            injectInfo |= 4;
        }
        if(WXAuth.isInject()){
            injectInfo |= 2;
        }
        if(WeiboSignInAuth.isInject()){
            injectInfo |= 8;
        }
        if(FaceVerify.isSupport()){
            injectInfo |= 1;
        }
        if(BioAuth.isInject()){
            injectInfo |= 0x10;
        }
        return String.valueOf(injectInfo);
    }
}
