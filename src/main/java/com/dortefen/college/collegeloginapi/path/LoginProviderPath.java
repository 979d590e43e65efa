package com.dortefen.college.collegeloginapi.path;

public class LoginProviderPath {
    public static final String loginPageUri = "college://login/loginPage";
    public static final String logoutUri = "college://login/logout";
    public static final String loginDataUri = "college://login/loginData";
    public static final String isLoginUri = "college://login/isLogin";
    public static final String loginStatusUri = "college://login/loginStatus";
    public static final String fetchVerificationCodeUri = "college://login/fetchVerificationCode";
    public static final String loginWithVerificationCodeUri = "college://login/loginWithVerificationCode";
    public static final String loginWithPwdUri = "college://login/loginWithPwd";
    public static final String useWChatUri = "college://login/useWChat";
    public static final String offAccountUri = "college://login/offAccount";
}
