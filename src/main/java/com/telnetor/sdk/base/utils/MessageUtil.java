/*
 * Maps a pay type to a fixed Chinese result message: 0 gives payment success, 1 gives recharge
 * success, and other types get a generic failure text. failMessage ignores its argument.
 */
package com.telnetor.sdk.base.utils;

/**
 * 提示信息生成工具类
 */
public class MessageUtil {

    public static String successMessage(int payType){
        String message = "操作失败";
        switch (payType){
            case 0:
                message = "支付成功";
                break;
            case 1:
                message = "充值成功";
                break;
        }
        return message;
    }

    public static String failMessage(int payType){
        return "支付失败";
    }
}
