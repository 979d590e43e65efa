package com.dortefen.college.collegeloginimpl.lib.config;

/**
 * Login state shared by the login providers: the storage keys of the user and the token of the
 * last requested SMS code, which the code login must send back.
 */
public class LoginGlobalInfo {
    public static final String ppuKey = "ppu";
    public static final String userIdKey = "userId";

    /**
     * Set by a successful fetchVerificationCode, cleared by a successful login.
     */
    public static String smsTokenCode = "";
}
