/*
 * Creates the process's single UUID string on first call and returns the same string afterward.
 * The method is synchronized, so concurrent first calls cannot create two values. If generation
 * throws, "" is cached permanently and the error is logged.
 */
package com.dortefen.actionlog.utils;

import java.util.UUID;

/**
 * 获取当前进程生命周期内的uuid，首次调用时生成，之后调用返回相同的uuid
 */
public class UuidHelper {

    private static final String TAG = UuidHelper.class.getSimpleName();

    private static String cachedUuid;

    public static String uuid;

    public static synchronized String getUuid() {
        if (cachedUuid == null) {
            try {
                cachedUuid = UUID.randomUUID().toString();
            } catch (Exception e) {
                cachedUuid = "";
                LogPrinter.logError(TAG, e.getMessage(), e);
            }
        }
        return cachedUuid;
    }

}
