package com.dortefen.wmda.net.nio;

import com.dortefen.wmda.net.socket.SocketListener;
import com.dortefen.wmda.net.socket.SocketSession;
import com.dortefen.wmda.net.socket.protocol.Protocol;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * 会话服务端
 */
public abstract class SocketServer {

    /**
     * 为接入的连接包装通道并创建会话
     */
    public interface SessionFactory {

        SocketChannel adaptChannel(SocketChannel channel, SelectionKey key) throws IOException;

        SocketSession createSession(SocketListener listener, List<Protocol> supportedVersions, Socket socket);
    }
}
