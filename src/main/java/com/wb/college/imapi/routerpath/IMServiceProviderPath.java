/*
 * Holds the router URI strings for the IM chat list and chat detail pages.
 */
package com.wb.college.imapi.routerpath;

public class IMServiceProviderPath {
    public static final String chatListPath = "college://im/chatList";
    public static final String chatDetailPath = "college://im/chatDetail";
}
