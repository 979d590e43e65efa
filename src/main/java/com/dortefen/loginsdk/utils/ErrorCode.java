package com.dortefen.loginsdk.utils;

import android.util.SparseArray;

/**
 * The SDK's own error codes (negative) and their messages shown to the user.
 */
public class ErrorCode {
    private static final SparseArray<String> messages = new SparseArray<>();

    static {
        messages.put(-4, "参数错误");
        messages.put(-101, "登录失败，请重试");
        messages.put(-102, "注册失败，请重试");
        messages.put(-104, "生物识别参数错误");
        messages.put(-107, "验证码获取失败，请重试");
        messages.put(-110, "登录失败，请检查网络后重试");
        messages.put(-111, "登录成功");
        messages.put(-113, "生物识别登录失败");
        messages.put(-114, "生物识别登录成功");
        messages.put(-115, "取消生物识别登录");
        messages.put(-116, "生物识别验证失败");
        messages.put(-122, "换票失败");
        messages.put(-123, "换票成功");
        messages.put(-124, "一键登录失败，请使用其他方式登录");
        messages.put(-126, "取消手机号登录");
        messages.put(-132, "验证失败，请重试");
        messages.put(-135, "网络异常，授权失败");
        messages.put(-136, "授权完成");
        messages.put(-138, "不支持的操作");
        messages.put(-140, "取消注册");
        messages.put(-141, "注册成功");
        messages.put(-143, "注销账号失败");
        messages.put(-777, "网络请求失败，请稍后重试");
        messages.put(-999, "网络不可用，请检查网络设置");
    }

    public static String getErrorMsg(int code) {
        String msg = messages.get(code);
        return msg != null ? msg : "未知错误(" + code + ")";
    }

    /**
     * Codes under which the stored tickets are still good: success and failures not caused by the
     * ticket itself (network, cancel).
     */
    public static boolean isTicketAvailable(int code) {
        return code == 0 || code == -1 || code == -777 || code == -999;
    }
}
