package com.telnetor.sdk.utils;

/**
 * 读取资源中的配置数据（请求密钥的一段，见 BaseActivity.initVector）
 */
public class CodeUtils {

    /**
     * The resource text without surrounding blanks.
     */
    public static String getData(String data) {
        return data == null ? "" : data.trim();
    }
}
