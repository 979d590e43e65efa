/*
 * Declares sending business-named string payloads to another user, and the registration of
 * listeners that receive such payloads.
 */
package com.common.gmacs.core;

/**
 * 隧道数据：业务自定义的透传数据。
 */
public interface ITunnelManager {

    void registerTunnelListener(TunnelManager.OnReceiveTunnelDataListener listener);

    void unRegisterTunnelListener(TunnelManager.OnReceiveTunnelDataListener listener);

    /**
     * 把 data 透传给对方，tunnel 为业务名。
     */
    void sendTunnelData(String toId, int toSource, String tunnel, String data, ClientManager.CallBack callBack);
}
