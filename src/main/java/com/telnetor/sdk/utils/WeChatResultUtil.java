/*
 * Chooses the message text for a payment result code, preferring any text supplied with the
 * result.
 */
package com.telnetor.sdk.utils;

import android.text.TextUtils;

/**
 * 微信支付结果工具类
 *
 */
public class WeChatResultUtil {

    public static final String MSG_SUCCESS = "成功";
    public static final String MSG_FAULT = "错误";
    public static final String MSG_USER_CANCEL = "用户取消";
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_USER_CANCEL = -2;
    public static final int CODE_FAULT = -1;

    public static String getMsg(int errCode, String errStr) {
        // A non-empty errStr wins over errCode. Otherwise 0 and -2 get their own messages, and
        // every other code, such as -1 or 5, gets MSG_FAULT.
        if (!TextUtils.isEmpty(errStr)) {
            return errStr;
        }
        if (errCode == CODE_SUCCESS) {
            return MSG_SUCCESS;
        }
        if (errCode == CODE_USER_CANCEL) {
            return MSG_USER_CANCEL;
        }
        return MSG_FAULT;
    }

}
