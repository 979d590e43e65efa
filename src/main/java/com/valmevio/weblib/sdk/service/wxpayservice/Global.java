/*
 * Holds one static string shared process-wide; it is null until assigned.
 */
package com.valmevio.weblib.sdk.service.wxpayservice;

public class Global {
    public static String wxPayValue;
}
