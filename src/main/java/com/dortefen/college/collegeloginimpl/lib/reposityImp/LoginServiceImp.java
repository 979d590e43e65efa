/*
 * Connects ILoginService to LoginClient through one LoginHandleCallBack. Each login or logout
 * first points that handler at the caller's callback, then registers it with the client, then
 * starts the action. unregister detaches the handler once the caller has its answer.
 */
package com.dortefen.college.collegeloginimpl.lib.reposityImp;

import android.content.Context;

import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack;
import com.dortefen.college.collegeloginapi.interfaces.ILoginService;
import com.dortefen.college.collegeloginimpl.kit.handle.LoginHandleCallBack;
import com.dortefen.loginsdk.external.LoginClient;

/**
 * The login service of /college/loginService: opens the SDK's login page (operate 1) and logs out;
 * the outcome reaches the caller's ILoginCallBack.
 */
public class LoginServiceImp implements ILoginService {

    private final LoginHandleCallBack loginHandleCallBack = new LoginHandleCallBack();

    @Override
    public void init() {
    }

    @Override
    public void login(Context context, ILoginCallBack callback) {
        // The callback is set before registering and launching, so the handler is never registered
        // without a target; a later call replaces the previous callback.
        loginHandleCallBack.setLoginCallBack(callback);
        LoginClient.register(loginHandleCallBack);
        LoginClient.setPrivacyGranted(true);
        LoginClient.launch(context, 1);
    }

    @Override
    public void loginOut(ILoginCallBack callback) {
        loginHandleCallBack.setLoginCallBack(callback);
        LoginClient.register(loginHandleCallBack);
        LoginClient.logoutAccount();
    }

    @Override
    public void unregister() {
        LoginClient.unregister(loginHandleCallBack);
    }
}
