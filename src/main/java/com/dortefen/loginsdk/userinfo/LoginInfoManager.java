/*
 * Keeps the logged-in flag and the user id in UserInfoStore and exposes them to callers.
 * saveLoginInfo refreshes the bean's PPU and ticket array from MultiTicketsManager, decides login
 * state with hasTicket, and only then writes the id and the flag, so the flag follows the
 * refreshed bean. clearLoginInfo blanks the id, clears the flag and clears the tickets held by
 * MultiTicketsManager.
 */
package com.dortefen.loginsdk.userinfo;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.AccountBean;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;

import java.util.ArrayList;

/**
 * 用户信息管理，对外提供是否登录和获取用户ID接口
 */
public class LoginInfoManager {

    private final String TAG = "LoginInfoManager";

    private static class LoginInfoManagerHolder {
        static LoginInfoManager INSTANCE = new LoginInfoManager();
    }

    private Context context;

    public LoginInfoManager() {
    }

    public static LoginInfoManager getInstance() {
        if (LoginInfoManagerHolder.INSTANCE.context == null) {
            LoginInfoManagerHolder.INSTANCE.context = LoginSetting.appContext;
        }
        return LoginInfoManagerHolder.INSTANCE;
    }

    /**
     * 清除登陆信息
     */
    public void clearLoginInfo() {
        // The empty id is written through UserInfoStore directly, since setUserId below ignores
        // empty values.
        UserInfoStore.setUserId("");
        UserInfoStore.setLogin(false);
        MultiTicketsManager.getInstance().clearAll();
    }

    /**
     * 获取用户的ID
     *
     * @return 返回用户的ID，未登录返回为空
     */
    public String getUserId() {
        return UserInfoStore.getUserId();
    }

    /**
     * 读取保存的登录状态
     *
     * @return true 登录
     */
    public boolean isLogin() {
        return UserInfoStore.isLogin();
    }

    /**
     * 分别检查 Tickets, Account, PPU 判断是否登录
     */
    private boolean hasTicket(PassportCommonBean passportCommonBean) {
        // Checks tickets, then accounts, then PPU, returning true at the first non-empty one; a
        // null bean or all three empty gives false. Example: no tickets, one account and an empty
        // PPU returns true at the account check.
        if (passportCommonBean == null) {
            return false;
        }
        final ArrayList<TicketBean> ticketBeans = passportCommonBean.getTickets();
        if (ticketBeans == null || ticketBeans.isEmpty()) {
            LOGGER.d(TAG, "hasTicket:tickets is null");
        } else {
            return true;
        }
        final ArrayList<AccountBean> accountBeans = passportCommonBean.getAccounts();
        if (accountBeans == null || accountBeans.isEmpty()) {
            LOGGER.d(TAG, "hasTicket:accountBeans is null");
        } else {
            return true;
        }
        if (TextUtils.isEmpty(passportCommonBean.getPpu())) {
            LOGGER.d(TAG, "hasTicket:PPU is null");
        } else {
            return true;
        }

        return false;
    }

    /**
     * 记录登陆信息
     */
    public void saveLoginInfo(PassportCommonBean passportCommonBean) {
        final boolean isLogin;
        if (passportCommonBean != null) {
            // The PPU cookie replaces the bean's PPU only for this one biz path; for any other
            // path the bean's own PPU is what hasTicket checks.
            if (LoginSetting.bizPath.equalsIgnoreCase("58")) {
                passportCommonBean.setPpu(MultiTicketsManager.getInstance().getTicket(LoginSetting.cookieDomain, "PPU"));
            }
            // For any non-null bean the ticket array is replaced by the tickets held for the
            // configured biz path, overriding what the bean carried.
            passportCommonBean.setTicketArray(MultiTicketsManager.getInstance().getTicketsByBizPath(LoginSetting.bizPath));
        }
        isLogin = hasTicket(passportCommonBean);
        // isLogin is false for a null bean, so the short-circuit keeps getUserId from running on
        // null. An empty id leaves the previously stored id in place, while the flag below is
        // still written.
        if (isLogin && !TextUtils.isEmpty(passportCommonBean.getUserId())) {
            UserInfoStore.setUserId(passportCommonBean.getUserId());
        } else {
            LOGGER.d(TAG, "未设置UserId:" + "isLogin :" + isLogin + "   " + "userId:"
                    + (passportCommonBean == null ? null : passportCommonBean.getUserId()));
        }
        UserInfoStore.setLogin(isLogin);
    }

    public String getString(String key) {
        return UserInfoStore.getString(key);
    }

    public void saveString(String key, String value) {
        UserInfoStore.putString(key, value);
    }

    public void setUserId(String userid) {
        // Null or empty ids are ignored, so an existing stored id is never overwritten with a
        // blank.
        if (!TextUtils.isEmpty(userid)) {
            UserInfoStore.setUserId(userid);
        }
    }
}
