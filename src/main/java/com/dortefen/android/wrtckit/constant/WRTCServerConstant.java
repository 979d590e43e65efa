/*
 * Base addresses for the room server, the video chat service in HTTPS and HTTP forms, and the
 * online chat service.
 */
package com.dortefen.android.wrtckit.constant;

/**
 * WRTC 服务器相关常量
 */

public class WRTCServerConstant {

    // Server 地址。
    public static final String ROOM_SERVER_URL = "http://roomserverrd.vendor-test.example";
    public static final String VIDEO_CHAT_HTTPS_URL = "https://videochat.vendor.example";
    public static final String VIDEO_CHAT_HTTP_URL = "http://videochat.vendor-test.example";
    public static final String CHAT_ONLINE_URL = "https://chatonline.vendor.example";

}
