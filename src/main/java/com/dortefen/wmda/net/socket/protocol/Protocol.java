package com.dortefen.wmda.net.socket.protocol;

/**
 * 会话协议版本
 */
public abstract class Protocol {
}
