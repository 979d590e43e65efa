package com.dortefen.wrtc.api;

/**
 * Result of a room request. On success the second argument is the new room id, otherwise the
 * error message.
 */
public interface OnRequestRoomCallback {

    void onRequestRoom(boolean success, String roomId);
}
