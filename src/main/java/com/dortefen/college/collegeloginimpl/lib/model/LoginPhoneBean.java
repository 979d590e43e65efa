/*
 * Carries the phone number, the typed verification code and the SMS token, all filled by Gson from
 * request params; LoginGetSMSProvider parses the same bean but reads only the phone number.
 */
package com.dortefen.college.collegeloginimpl.lib.model;

/**
 * Params of college://login/loginWithVerificationCode, with the token of the requested code.
 */
public class LoginPhoneBean {
    private String phoneNo;
    private String verificationCode;
    /**
     * Token of a requested code; after a successful fetchVerificationCode,
     * LoginGlobalInfo.smsTokenCode holds such a token.
     */
    private String smsTokenCode;

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getSmsTokenCode() {
        return smsTokenCode;
    }

    public void setSmsTokenCode(String smsTokenCode) {
        this.smsTokenCode = smsTokenCode;
    }
}
