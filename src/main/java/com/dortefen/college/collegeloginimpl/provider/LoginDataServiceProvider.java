/*
 * Answers the loginData route with the current user as read from LoginClient: the IUserInfo
 * getters, the PPU ticket for the client's business domain, the nickname and the three binding
 * flags. The login check comes first and ends the request with a failure, so the getters run only
 * for a logged-in user. Each IUserInfo method is a thin read of LoginClient and can also be called
 * on its own.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.dortefen.college.collegeloginapi.interfaces.IUserInfo;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * college://login/loginData: the logged-in user (IUserInfo's fields and the PPU); fails with -1
 * when nobody is logged in.
 */
public class LoginDataServiceProvider extends AbsServiceProvider implements IUserInfo {

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // This is checked before anything is read; without a login the caller gets code -1 and no
        // result map.
        if (!LoginClient.isLogin()) {
            callbackFail(-1, "未登录");
            return;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put(LoginGlobalInfo.userIdKey, getUserId());
        // The PPU is read live from the client for its business domain, not from the value the
        // login providers stored in DBStorage.
        result.put(LoginGlobalInfo.ppuKey, LoginClient.getTicket(LoginClient.getBizDomain(), "PPU"));
        result.put("phone", getPhoneNum());
        result.put("userName", getUserName());
        result.put("nickName", LoginClient.getNickname());
        result.put("headUrl", getUserHeadUrl());
        result.put("phoneBind", checkIfPhoneBind());
        result.put("wxBind", checkIfWXBind());
        result.put("qqBind", checkIfQQBind());
        // The userId and ppu keys come from LoginGlobalInfo, so they match the keys the login
        // providers answer with.
        callbackSuccess(result);
    }

    @Override
    public boolean checkIfPhoneBind() {
        return LoginClient.isPhoneBound();
    }

    @Override
    public boolean checkIfWXBind() {
        return LoginClient.isWeChatBound();
    }

    @Override
    public boolean checkIfQQBind() {
        return LoginClient.isQQBound();
    }

    @Override
    public String getUserId() {
        return LoginClient.getUserID();
    }

    @Override
    public String getPhoneNum() {
        return LoginClient.getUserPhone();
    }

    @Override
    public String getUserName() {
        return LoginClient.getUserName();
    }

    @Override
    public String getUserHeadUrl() {
        return LoginClient.getUserHeaderImageUrl();
    }
}
