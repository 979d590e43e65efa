package com.dortefen.android.wrtckit.api;

import com.dortefen.android.wrtckit.command.WRTCEventCommand;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;

/**
 * What the call kit asks of the chat: store a call record, send the call command to the callee,
 * send an event command, and report how a call ended.
 */
public interface WRTCListener {

    /**
     * Stores the local call record (the call card in the chat).
     */
    void insertLocalMessage(WRTCCallInfo callInfo);

    /**
     * Sends the call command for a joined room to the callee. The result goes to callBack with
     * the room id.
     */
    void sendCallCommand(WRTCCallInfo callInfo, OnStartCallBack callBack);

    void sendEventCommand(WRTCEventCommand eventCommand);

    /**
     * Reports the end of a call (status or error code, duration) to the chat server.
     */
    void updateCallState(WRTCCallInfo callInfo);

    interface OnStartCallBack {
        /**
         * @param code    0 when the command went out
         * @param message error text
         * @param roomId  the room the command was sent for
         */
        void onStartCall(int code, String message, String roomId);
    }
}
