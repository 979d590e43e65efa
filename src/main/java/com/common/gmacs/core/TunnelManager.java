package com.common.gmacs.core;

public class TunnelManager implements ITunnelManager {
    public interface OnReceiveTunnelDataListener extends WChatClient.EngineReceiver {
    }
}
