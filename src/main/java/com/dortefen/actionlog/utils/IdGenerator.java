/*
 * Appends the shared counter, taken mod 10000 and padded to four digits, to the current
 * milliseconds; count 12 adds "0012".
 */
package com.dortefen.actionlog.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成页面来源ID（GTID/CLICKID）：毫秒时间戳加进程内递增序号，进程内不重复
 */
public final class IdGenerator {

    private static final AtomicInteger sequence = new AtomicInteger();

    private IdGenerator() {
    }

    public static String next() {
        int seq = sequence.incrementAndGet() % 10000;
        return System.currentTimeMillis() + String.format("%04d", seq);
    }
}
