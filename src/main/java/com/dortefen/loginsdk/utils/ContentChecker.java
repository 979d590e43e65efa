/*
 * Checks run in order and stop at the first failure, so a call shows at most one toast.
 * isPhoneAndSMSCodeValid reuses isPhoneValid before it tests the code, and every message goes
 * through ToastUtil.
 */
package com.dortefen.loginsdk.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Input checks of the login and register forms. Each failed check shows its reason as a toast and
 * answers false (or true for the "too simple" and "contains Chinese" checks).
 */
public class ContentChecker {

    public static boolean isPhoneValid(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号");
            return false;
        }
        // matches must cover the whole string, so only 11 digits starting with 1 pass. Ten digits,
        // or a leading 2, fail.
        if (!phone.matches("1[0-9]{10}")) {
            ToastUtil.show("请输入正确的手机号");
            return false;
        }
        return true;
    }

    public static boolean isPhoneAndSMSCodeValid(Context context, String phone, String code) {
        if (!isPhoneValid(context, phone)) {
            return false;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show("请输入验证码");
            return false;
        }
        // The code must be 4 to 8 digits: "1234" passes, while "123" and "12a4" fail.
        if (!code.matches("[0-9]{4,8}")) {
            ToastUtil.show("验证码格式不正确");
            return false;
        }
        return true;
    }

    public static boolean isUserNameValid(Context context, String userName) {
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.show("请输入用户名");
            return false;
        }
        // Length counts UTF-16 chars, so two Chinese characters already meet the minimum of 2.
        if (userName.length() < 2 || userName.length() > 30) {
            ToastUtil.show("用户名长度为2-30个字符");
            return false;
        }
        return true;
    }

    public static boolean isUserNameAndPasswordValid(Context context, String userName, String password) {
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.show("请输入账号");
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show("请输入密码");
            return false;
        }
        return true;
    }

    /**
     * True (too simple) for fewer than 6 characters or a single repeated character.
     */
    public static boolean isPasswordTooSimple(Context context, String password) {
        // A null password counts as too simple instead of throwing.
        if (password == null || password.length() < 6) {
            ToastUtil.show("密码至少6位");
            return true;
        }
        // The back-reference \1 repeats the first character, so "aaaaaa" matches and "aaaaab" does
        // not.
        if (password.matches("(.)\\1*")) {
            ToastUtil.show("密码过于简单");
            return true;
        }
        return false;
    }

    public static boolean checkIsStrContainCHI(Context context, String text) {
        // Null text counts as having no Chinese. The range 4E00 to 9FA5 is the common CJK Unified
        // Ideographs block.
        if (text != null && text.matches(".*[\\u4e00-\\u9fa5].*")) {
            ToastUtil.show("密码不能包含中文");
            return true;
        }
        return false;
    }
}
