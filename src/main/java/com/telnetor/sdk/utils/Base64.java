package com.telnetor.sdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 文本解码；DEF 是请求密钥的第一段（见 BaseActivity.initVector）
 */
public class Base64 {

    public static final String DEF = "cGF5c2Rr";

    /**
     * Decodes Base64 text and returns the UTF-8 text it holds.
     */
    public static String decode(String text) {
        byte[] data = android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
        return new String(data, StandardCharsets.UTF_8);
    }
}
