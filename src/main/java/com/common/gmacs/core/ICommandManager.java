/*
 * Declares command handling: registering listeners for incoming commands, sending event commands,
 * and starting calls and reporting how they ended.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.command.EventCommand;

/**
 * 命令：收命令的监听、事件命令（如正在输入）与音视频通话命令。
 */
public interface ICommandManager {

    void registerOnReceivedCommandListener(CommandManager.OnReceivedCommandListener listener);

    void unRegisterOnReceivedCommandListener(CommandManager.OnReceivedCommandListener listener);

    /**
     * Takes no callback, so the caller receives no result for the send.
     */
    void sendEventCommand(EventCommand command);

    /**
     * 向对方发起通话（发 CALL 命令）；callType 为 audio、video 或 freecall，回调带回该通话的房间号。
     */
    void startCall(String receiverId, int receiverSource, String shopId, int shopSource, String roomId, String callType,
                   String extend, CommandManager.OnStartCallCb callback);

    /**
     * 上报通话结束状态。
     */
    void updateCallState(String senderId, int senderSource, String receiverId, int receiverSource, String roomId,
                         int duration, String endDesc, int statusOrErrorCode, String callType, String extend);
}
