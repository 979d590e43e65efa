package com.dortefen.wrtc.api;

/**
 * Result of WRTCSession.joinRoomByCallback. On success the room server's room info is passed on.
 */
public interface OnJoinRoomCallback {

    void onJoinRoomSuccess(String roomInfo);

    void onJoinRoomFail(int code, String message);
}
