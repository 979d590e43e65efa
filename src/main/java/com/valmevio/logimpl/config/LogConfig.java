/*
 * Shared logging constants: a tag string and a 20000 ms report interval.
 */
package com.valmevio.logimpl.config;

public class LogConfig {
    public static final String logTag = "COLLEGE";
    public static final Long reportIntervalMillis = 20000L;
}
