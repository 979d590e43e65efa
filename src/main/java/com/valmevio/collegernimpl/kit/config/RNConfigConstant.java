/*
 * Module constants: an app id, the 10-second request timeout used by RNNetHandler, a 15 MiB cache
 * limit, and an error code with its message.
 */
package com.valmevio.collegernimpl.kit.config;

public class RNConfigConstant {
    public static final String APP_ID = "5857";
    public static final int TIMEOUT_MS = 10000;
    public static final int MAX_CACHE_BYTES = 15 * 1024 * 1024;

    public static final String ERROR_CODE = "-10001";
    public static final String UPGRADE_REQUIRED_MESSAGE = "XXX接口在当前版本无法使用，请升级客户端版本";
}
