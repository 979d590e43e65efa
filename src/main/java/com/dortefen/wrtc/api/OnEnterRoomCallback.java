package com.dortefen.wrtc.api;

/**
 * Result of WRTCContext.joinToRoom: the room is joined and its signalling channel registered, or
 * the join failed with the server's code.
 */
public interface OnEnterRoomCallback {

    void onConnectedRoom();

    void onJoinToRoomError(int code, String message);
}
