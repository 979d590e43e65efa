package com.dortefen.college.collegeloginimpl.provider;

import com.dortefen.college.collegeloginapi.interfaces.ILoginStatusService;
import com.dortefen.loginsdk.external.LoginClient;

/**
 * college://login/loginStatus: answers whether a user is logged in, directly.
 */
public class LoginStatusService implements ILoginStatusService {

    @Override
    public void init() {
    }

    @Override
    public boolean isLogin() {
        return LoginClient.isLogin();
    }
}
