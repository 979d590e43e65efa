package com.dortefen.wmda.net.socket;

/**
 * 连接会话的事件接收方（由 SocketServer 实现）
 */
public interface SocketListener {
}
