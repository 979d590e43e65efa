package com.common.gmacs.core;

public class CommandManager implements ICommandManager {
    public interface OnReceivedCommandListener extends WChatClient.EngineReceiver {
    }
    public interface OnStartCallCb {
    }
}
