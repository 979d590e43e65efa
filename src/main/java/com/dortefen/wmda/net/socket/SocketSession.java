package com.dortefen.wmda.net.socket;

import com.dortefen.wmda.net.socket.protocol.Protocol;

import java.util.List;

/**
 * 一个连接会话：事件交给 listener，握手时在 supportedVersions 中选用协议
 */
public class SocketSession {

    private final SocketListener listener;
    private final List<Protocol> supportedVersions;

    public SocketSession(SocketListener listener, List<Protocol> supportedVersions) {
        this.listener = listener;
        this.supportedVersions = supportedVersions;
    }

    public SocketListener getListener() {
        return listener;
    }

    public List<Protocol> getSupportedVersions() {
        return supportedVersions;
    }
}
