/*
 * Builds the upload and registration URLs from one host picked when setReportEnv runs, and keeps
 * the RSA public key used for the session key. Both URLs stay null until setReportEnv is called.
 */
package com.dortefen.wmda.analysis.core;

/**
 * 上报服务地址与加密公钥。地址按上报环境（正式/测试）选择；系统属性 jiuyetong.wmda 可改为其他服务地址
 * （如本地的替身服务），不设置时使用下面的固定地址。
 */
public final class ServerConfig {

    private static final String RELEASE_HOST = "https://wmda.demo.example";
    private static final String TEST_HOST = "https://wmdasandbox.demo.example";

    /** 会话 AES 密钥用此 RSA 公钥（X.509，Base64）加密后随请求发送 */
    static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCJo/ejV+oHny/wQ2vG3sObmxKY+HmYNNABxq8fmG6QAQN6wqhxzNcA1O2e1VjF9Se+rEAi31IJLFFsgImS0UnSVHGSWSmo3Mnt3jGf+G9jC/DjnaFDAHCRscPNX/69R4WJRSkkHMTzOX9VRaJeayZ21vit7yhpxJl/u+5PWRnvzwIDAQAB";

    /**
     * Volatile so URLs set on one thread are seen by the upload threads; the two are assigned one
     * after the other, not atomically.
     */
    static volatile String uploadUrl;
    static volatile String registerUrl;

    private ServerConfig() {
    }

    public static void setReportEnv(boolean isRelease) {
        // If the system property is set, it overrides the host for both environments.
        String host = System.getProperty("jiuyetong.wmda", isRelease ? RELEASE_HOST : TEST_HOST);
        uploadUrl = host + "/analysis/report";
        registerUrl = host + "/analysis/regist";
    }
}
