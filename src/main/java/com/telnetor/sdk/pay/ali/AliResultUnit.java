/*
 * Turns a raw Alipay result string into a map with a "code" and a human-readable "msg". It does
 * this by searching the string for each known status code as text.
 */
package com.telnetor.sdk.pay.ali;

import android.text.TextUtils;

import java.util.HashMap;

public class AliResultUnit {
    /**
     * Status codes are matched as their decimal text inside the result string, not parsed as
     * numbers.
     */
    public static final int CODE_SUCCESS = 9000;
    public static final int CODE_SYSTEM_ERROR = 4000;
    public static final int CODE_PARAMS_ERROR = 4001;
    public static final int CODE_USER_CANCEL = 6001;
    public static final int CODE_NET_ERROR = 6002;

    public static final String MSG_SUCCESS = "支付成功";
    public static final String MSG_SYSTEM_ERROR = "系统异常";
    public static final String MSG_PARAMS_ERROR = "订单参数错误";
    public static final String MSG_USER_CANCEL = "您已取消了本次订单的支付";
    public static final String MSG_NET_ERROR = "网络连接异常";

    /**
     * Returns null for null or empty input, and an empty map when none of the codes appears.
     * Checks run in the order shown and the first hit wins: for "resultStatus={6001}", the 9000,
     * 4000 and 4001 checks fail and 6001 matches, giving code "6001" and the user-cancel message.
     */
    public static HashMap<String, String> dealResult(String result){
        if(TextUtils.isEmpty(result)) return null;
        HashMap<String, String> data = new HashMap<String,String>();
        if(result.contains(String.valueOf(CODE_SUCCESS))){
            data.put("code", String.valueOf(CODE_SUCCESS));
            data.put("msg", MSG_SUCCESS);
        } else if(result.contains(String.valueOf(CODE_SYSTEM_ERROR))){
            data.put("code", String.valueOf(CODE_SYSTEM_ERROR));
            data.put("msg", MSG_SYSTEM_ERROR);
        } else if(result.contains(String.valueOf(CODE_PARAMS_ERROR))){
            data.put("code", String.valueOf(CODE_PARAMS_ERROR));
            data.put("msg", MSG_PARAMS_ERROR);
        } else if(result.contains(String.valueOf(CODE_USER_CANCEL))){
            data.put("code", String.valueOf(CODE_USER_CANCEL));
            data.put("msg", MSG_USER_CANCEL);
        } else if(result.contains(String.valueOf(CODE_NET_ERROR))){
            data.put("code", String.valueOf(CODE_NET_ERROR));
            data.put("msg", MSG_NET_ERROR);
        }
        return data;
    }
}
