/*
 * Default SessionFactory for SocketServer: it returns each accepted channel unchanged and builds a
 * SocketSession from the listener and the supported protocol list.
 */
package com.dortefen.wmda.net.nio;

import com.dortefen.wmda.net.socket.SocketListener;
import com.dortefen.wmda.net.socket.SocketSession;
import com.dortefen.wmda.net.socket.protocol.Protocol;

import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * Default factory that creates plain sessions and leaves channels unwrapped.
 */
public class ChannelFactory implements SocketServer.SessionFactory {

    /**
     * @see SocketServer.SessionFactory#adaptChannel(SocketChannel, SelectionKey)
     */
    @Override
    public SocketChannel adaptChannel(SocketChannel channel, SelectionKey key) {
        // The channel is returned as is, so nothing is layered between the server and the socket
        // channel.
        return channel;
    }


    /**
     * @see SocketServer.SessionFactory#createSession(SocketListener,
     *      List , Socket)
     */
    @Override
    public SocketSession createSession(SocketListener http,
                                              List<Protocol> supportedVersions, Socket socket) {
        // Each call builds a new session from the listener and the protocol list.
        return new SocketSession(http, supportedVersions);
    }

}
