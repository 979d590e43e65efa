/*
 * Gzips a byte array in memory, returning null for null input or for any failure, which is logged.
 */
package com.dortefen.actionlog.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 实时上报的日志内容编码：gzip 压缩，失败时返回 null（该批不上报）
 */
public final class LogBytesEncoder {

    private LogBytesEncoder() {
    }

    public static byte[] encode(byte[] content) {
        if (content == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(content);
            // Closing the gzip stream writes the remaining compressed data and the trailer, so it
            // must happen before toByteArray or the result would be truncated.
            gzip.close();
            return out.toByteArray();
        } catch (Exception e) {
            LogPrinter.error("LogBytesEncoder", e.getMessage(), e);
            return null;
        }
    }
}
