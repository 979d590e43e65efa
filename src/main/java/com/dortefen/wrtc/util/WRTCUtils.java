package com.dortefen.wrtc.util;

/**
 * Shared values of the call SDK.
 */
public class WRTCUtils {

    /**
     * Call progress reported through WRTCStatusCallback.onCallConnected. NEW after a join, ICE once
     * the media path is up, RINGTONE while an IP call rings, COMMUNICATION once ICE is up and the
     * call is accepted.
     */
    public enum CALL_STATE {
        WRTC_CALL_STATE_NEW,
        WRTC_CALL_STATE_ICE,
        WRTC_CALL_STATE_RINGTONE,
        WRTC_CALL_STATE_COMMUNICATION
    }
}
