/*
 * Helpers that close streams without throwing checked exceptions. close handles one stream and
 * reports an IOException through GLog.e, which also keeps it in GLog's recent records.
 * closeQuietly handles many streams and drops their failures.
 */
package com.common.gmacs.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtil {

    /**
     * 关闭流，null 忽略；关闭失败时记录日志。
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                GLog.e("CloseUtil", "close failed: " + e.getMessage());
            }
        }
    }

    /**
     * 依次关闭，忽略异常与 null。
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        // A failure on one stream does not stop the loop, so later streams are still closed, in
        // argument order.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
