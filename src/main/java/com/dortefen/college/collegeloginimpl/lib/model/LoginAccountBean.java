/*
 * Holds the account and password that Gson parses from the loginWithPwd request params;
 * LoginUsePassProvider answers -1 when either one is empty.
 */
package com.dortefen.college.collegeloginimpl.lib.model;

/**
 * Params of college://login/loginWithPwd.
 */
public class LoginAccountBean {
    private String account;
    private String password;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
