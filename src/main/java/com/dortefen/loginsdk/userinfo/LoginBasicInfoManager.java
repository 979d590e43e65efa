/*
 * Copies a server profile bean into the per-key preferences of UserInfoStore and into a login
 * record kept by BiometricDataStore, and reads those values back for callers. saveBasicInfo first
 * resets the profile keys through clearBasicInfo and then writes the new values, so fields missing
 * from the bean end up at their cleared defaults instead of keeping old values. Finance token
 * reads and updates are keyed by the user id currently held in UserInfoStore, so they depend on
 * that id having been saved first, for example by LoginInfoManager.saveLoginInfo.
 */
package com.dortefen.loginsdk.userinfo;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.biometric.data.bean.LoginUserRecord;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.LoginBasicInfoBean;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;

/**
 * 登录用户基本信息的管理者
 */

public class LoginBasicInfoManager {

    private static class LoginBasicInfoManagerHolder {
        static LoginBasicInfoManager INSTANCE = new LoginBasicInfoManager();
    }

    private Context context;

    /**
     * The holder creates the instance on first use; if LoginSetting.appContext is still null then,
     * the context stays null and is filled in on a later call.
     */
    public static LoginBasicInfoManager getInstance() {
        if (LoginBasicInfoManagerHolder.INSTANCE.context == null) {
            LoginBasicInfoManagerHolder.INSTANCE.context = LoginSetting.appContext;
        }
        return LoginBasicInfoManagerHolder.INSTANCE;
    }

    public LoginBasicInfoManager() {
    }

    /**
     * 保存用户基本信息
     */
    public void saveBasicInfo(LoginBasicInfoBean infoBean) {
        // A null bean leaves every stored value untouched, including the previous profile.
        if (infoBean == null) {
            return;
        }
        clearBasicInfo();
        int gender = infoBean.getSex();
        // Null or empty strings are stored as "", so the store never receives null for these four
        // fields.
        String headUrl = TextUtils.isEmpty(infoBean.getFace()) ? "" : infoBean.getFace();
        String userName = TextUtils.isEmpty(infoBean.getName()) ? "" : infoBean.getName();
        String birth = TextUtils.isEmpty(infoBean.getBirthday()) ? "" : infoBean.getBirthday();
        String nickname = TextUtils.isEmpty(infoBean.getNickname()) ? "" : infoBean.getNickname();
        String phone = infoBean.getMobile();
        boolean bindTel = infoBean.getVerifiedmobile();
        boolean hasFinger = infoBean.isUserSupportFinger();

        String userId = infoBean.getUserId();

        UserInfoStore.setBindHead(headUrl);
        UserInfoStore.setUserName(userName);
        UserInfoStore.setNickname(nickname);
        UserInfoStore.setBindWx(infoBean.getWeixinverified());
        UserInfoStore.setBindQq(infoBean.getQqverified());
        UserInfoStore.setBindSina(infoBean.isWeiboverified());
        // The phone and its bind flag are written only when the mobile is verified; otherwise they
        // keep the cleared values from clearBasicInfo, false and an empty phone.
        if (bindTel) {
            UserInfoStore.setBindTel(true);
            UserInfoStore.setUserPhone(phone);
        }

        UserInfoStore.setFingerSupport(hasFinger);
        UserInfoStore.setGender(gender);

        // Without fingerprint support the finance token stored for the current user id is blanked
        // before the record below reads it.
        if (!hasFinger) {
            clearFinanceInfo();
        }

        LoginUserRecord tempInfo = new LoginUserRecord();
        tempInfo.userId = userId;
        tempInfo.face = headUrl;
        // The record's nickname falls back to the user name: with nickname null and name "u1", the
        // record gets "u1" while UserInfoStore keeps an empty nickname.
        tempInfo.nickname = TextUtils.isEmpty(infoBean.getNickname()) ? userName : infoBean.getNickname();
        tempInfo.realMobile = infoBean.getRealMobile();

        // PPU and tickets come from MultiTicketsManager at save time, so they reflect whatever
        // that manager holds when saveBasicInfo runs.
        tempInfo.ppu = MultiTicketsManager.getInstance().getTicket(LoginSetting.cookieDomain, "PPU");
        tempInfo.tickets = MultiTicketsManager.getInstance().getTicketsByBizPath(LoginSetting.bizPath);

        // Carries over the finance token already stored for the current user id, read before
        // saveRecord is called.
        tempInfo.financeToken = getFinanceToken();
        tempInfo.timestamp = System.currentTimeMillis();

        BiometricDataStore.getInstance().saveRecord(tempInfo);
    }

    /**
     * 清理用户基本信息
     */
    public void clearBasicInfo() {
        UserInfoStore.setBindHead("");
        UserInfoStore.setUserName("");
        UserInfoStore.setNickname("");
        UserInfoStore.setBindWx(false);
        UserInfoStore.setBindQq(false);
        UserInfoStore.setBindTel(false);
        UserInfoStore.setUserPhone("");
        UserInfoStore.setFingerSupport(false);
        UserInfoStore.setGender(-1);
        UserInfoStore.setBindSina(false);
        UserInfoStore.setUserPhone("");
    }

    public void setUserName(String username) {
        UserInfoStore.setUserName(username);
    }

    public int getGender() {
        return UserInfoStore.getGender();
    }

    public boolean isBindQq() {
        return UserInfoStore.isBindQq();
    }

    public boolean isBindSina() {
        return UserInfoStore.isBindSina();
    }

    public boolean isBindTel() {
        return UserInfoStore.isBindTel();
    }

    public String getBindHead() {
        return UserInfoStore.getBindHead();
    }

    public String getUserName() {
        return UserInfoStore.getUserName();
    }

    public String getNickname() {
        return UserInfoStore.getNickname();
    }

    public String getUserPhone() {
        return UserInfoStore.getUserPhone();
    }

    public String getServerPhone() {
        return BiometricDataStore.getInstance().getServerPhone();
    }

    public boolean isBindWx() {
        return UserInfoStore.isBindWx();
    }

    public boolean isFinanceBound() {
        // True only when a record exists for the current user id and its finance token is
        // non-empty.
        LoginUserRecord tempInfo = BiometricDataStore.getInstance().getRecord(UserInfoStore.getUserId());
        if (tempInfo == null) {
            return false;
        }
        return !TextUtils.isEmpty(tempInfo.financeToken);
    }

    public String getFinanceToken() {
        return BiometricDataStore.getInstance().getFinanceToken(UserInfoStore.getUserId());
    }

    public void setHomeFinanceLogin(String homeFinanceLogin) {
        UserInfoStore.setHomeFinanceLogin(homeFinanceLogin);
    }

    public void clearFinanceInfo() {
        // Writes an empty token for the current user id rather than removing anything.
        BiometricDataStore.getInstance().updateFinanceToken(UserInfoStore.getUserId(), "");
    }

    public void setFinanceToken(String token) {
        BiometricDataStore.getInstance().updateFinanceToken(UserInfoStore.getUserId(), token);
    }
}
