package com.dortefen.android.wrtckit.model;

import com.dortefen.android.wrtckit.command.WRTCCallCommand;

/**
 * The state of the current call, shared by the manager and the call screens.
 */
public class State {

    /**
     * 1 audio, 2 video, 3 IP call (freecall).
     */
    public int chattingType;
    /**
     * 0 cancelled, 1 refused, 2 not answered, 3 ended, 5 busy, 6 failed to start, 7 inviting,
     * 8 connecting, 9 connected, 10 ended abnormally.
     */
    public int status;
    /**
     * The last room status or the end code reported for the call.
     */
    public int statusCode;
    public String message;
    public WRTCCallCommand callCommand;
    public boolean isInitiator;
    /**
     * Whether this side made the last move (accept, cancel, refuse, hang up).
     */
    public boolean isSelfAction;
    /**
     * Call length in seconds, filled when the call ends.
     */
    public int duration;
    /**
     * 1 accepted, 2 accepted with video, 3 accepted as audio only (room statuses 101, 102, 104).
     */
    public int connectionType;
    /**
     * 0 good, 1 poor.
     */
    public int networkStatus;
    /**
     * 1 speaker, 2 earpiece, 3 wired headset, 4 bluetooth.
     */
    public int audioMode;
    public boolean isMicMute;
    public boolean isCameraSwitched;
    /**
     * The IP call reported ringing.
     */
    public boolean ringing;
    /**
     * The callee of a mixed call runs the app, so the call is not moved to an IP call.
     */
    public boolean mixedRunning;
    /**
     * No ringtone or vibration for this call.
     */
    public boolean silent;

    public State(String callType) {
        if (WRTCCallCommand.CALL_TYPE_VIDEO.equals(callType)) {
            chattingType = 2;
        } else if (WRTCCallCommand.CALL_TYPE_FREECALL.equals(callType)) {
            chattingType = 3;
        } else {
            chattingType = 1;
        }
    }

    @Override
    public String toString() {
        return "State{chattingType=" + chattingType + ", status=" + status + ", statusCode=" + statusCode
                + ", isInitiator=" + isInitiator + ", isSelfAction=" + isSelfAction + ", duration=" + duration
                + ", connectionType=" + connectionType + ", message='" + message + "'}";
    }
}
