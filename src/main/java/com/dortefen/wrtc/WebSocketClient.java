/*
 * Keeps one signalling WebSocket per registration and tracks its state. register reads the URL
 * from the register info and opens a socket; onOpen sends the register command, and the first
 * "registered" text moves to REGISTERED, tells the listener and flushes queued messages.
 * ChannelListener posts OkHttp's callbacks onto the executor, and each handler ignores any socket
 * other than the current one, so events from a replaced or closed socket are dropped. close sends
 * a bye only when registered, and reconnect reuses the stored room, client and register info on a
 * fresh socket.
 */
package com.dortefen.wrtc;

import com.dortefen.wrtc.util.Logger;
import com.dortefen.wrtc.util.SignalingTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The room's signalling channel. register() opens the WebSocket named in the register info and
 * registers this client in the room; the server's {"cmd":"registered"} makes it REGISTERED.
 * Outgoing messages go as {"cmd":"send","msg":...}; messages sent before registration wait in a
 * queue. Every event reaches WebSocketEvents on the signalling thread.
 */
public class WebSocketClient {

    private static final String TAG = "WebSocketClient";
    /**
     * Shared by every client; a read timeout of 0 means none, so a quiet long-lived socket is not
     * cut off, while connecting gives up after 8 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    public enum WebSocketState {NEW, CONNECTED, REGISTERED, CLOSED, ERROR}

    public interface WebSocketEvents {
        void onWebSocketRegistered();

        void onWebSocketMessage(String message);

        void onWebSocketClosed();

        void onWebSocketError(String errType, String description);
    }

    private final SignalingTransport executor;
    private final WebSocketEvents events;
    private WebSocket webSocket;
    /**
     * Goes NEW, then CONNECTED on open, then REGISTERED on the server's reply; ERROR on failure
     * and CLOSED on close from either side.
     */
    private WebSocketState state = WebSocketState.NEW;
    /**
     * Sent as the flag of the register command; onOpen reads it when the socket opens, so it must
     * be set before then.
     */
    private int signalingFlag;
    private String roomId;
    private String clientId;
    private String registerInfo;
    /**
     * Messages sent in NEW or CONNECTED; flushed in order after registration and discarded by
     * close.
     */
    private final List<String> sendQueue = new ArrayList<>();

    public WebSocketClient(SignalingTransport executor, WebSocketEvents events) {
        this.executor = executor;
        this.events = events;
    }

    public WebSocketState getState() {
        return state;
    }

    public void setSignalingFlag(int signalingFlag) {
        this.signalingFlag = signalingFlag;
    }

    /**
     * Connects to the "wss_url" of the register info, then registers roomId and clientId.
     */
    public void register(String roomId, String clientId, String registerInfo) {
        this.roomId = roomId;
        this.clientId = clientId;
        this.registerInfo = registerInfo;
        String wsUrl;
        try {
            // A missing or non-JSON register info ends in ERROR without any socket.
            wsUrl = new JSONObject(registerInfo).getString("wss_url");
        } catch (JSONException e) {
            state = WebSocketState.ERROR;
            events.onWebSocketError("register", "register info without wss_url: " + registerInfo);
            return;
        }
        Logger.debug(TAG, "register() , url = [" + wsUrl + "], roomId = [" + roomId + "], clientId = [" + clientId + "]");
        final WebSocketListener listener = new ChannelListener();
        // Replacing webSocket makes the identity checks ignore callbacks from any earlier socket.
        webSocket = HTTP.newWebSocket(new Request.Builder().url(wsUrl).build(), listener);
    }

    /**
     * Registers again on a new socket, with the same room and client.
     */
    public void reconnect() {
        if (registerInfo == null) {
            return;
        }
        // Back in NEW, send() queues again until the new socket registers.
        state = WebSocketState.NEW;
        register(roomId, clientId, registerInfo);
    }

    public void send(String message) {
        // Example: in CONNECTED a message is queued; after "registered" it goes out wrapped; in
        // CLOSED or ERROR it is logged and dropped.
        switch (state) {
            case NEW:
            case CONNECTED:
                sendQueue.add(message);
                return;
            case REGISTERED:
                sendWrapped(message);
                return;
            default:
                Logger.error(TAG, "send() in state " + state + ", dropped: " + message);
        }
    }

    /**
     * Leaves the room and closes the socket.
     */
    public void close(boolean waitForComplete) {
        if (webSocket != null) {
            // The bye goes out only after registration, ahead of the close frame with the normal
            // code 1000.
            if (state == WebSocketState.REGISTERED) {
                JSONObject bye = new JSONObject();
                try {
                    bye.put("cmd", "bye");
                } catch (JSONException ignored) {
                }
                webSocket.send(bye.toString());
            }
            webSocket.close(1000, "bye");
            // With the field cleared, this socket's later callbacks, its onClosed included, are
            // ignored, so the listener gets no closed event for a close made here.
            webSocket = null;
        }
        sendQueue.clear();
        state = WebSocketState.CLOSED;
    }

    private void sendWrapped(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "send");
            json.put("msg", message);
        } catch (JSONException e) {
            return;
        }
        // Without a socket, before register or after close, the message is dropped without notice.
        if (webSocket != null) {
            webSocket.send(json.toString());
        }
    }

    private void onOpen(WebSocket socket) {
        // Callbacks from a socket other than the current one are ignored.
        if (socket != webSocket) {
            return;
        }
        state = WebSocketState.CONNECTED;
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "register");
            json.put("roomid", roomId);
            json.put("clientid", clientId);
            json.put("flag", signalingFlag);
        } catch (JSONException e) {
            return;
        }
        socket.send(json.toString());
    }

    private void onText(WebSocket socket, String text) {
        if (socket != webSocket) {
            return;
        }
        // Before registration each text is checked for the "registered" command, and any other
        // text still reaches the listener; after registration nothing is checked.
        if (state != WebSocketState.REGISTERED) {
            String cmd = "";
            try {
                cmd = new JSONObject(text).optString("cmd");
            } catch (JSONException ignored) {
            }
            if ("registered".equals(cmd)) {
                state = WebSocketState.REGISTERED;
                events.onWebSocketRegistered();
                // The flush runs after the listener call, so anything the listener sends on
                // registration goes out directly, ahead of the older queued messages.
                for (String message : sendQueue) {
                    sendWrapped(message);
                }
                sendQueue.clear();
                return;
            }
        }
        events.onWebSocketMessage(text);
    }

    private void onFailure(WebSocket socket, String description) {
        if (socket != webSocket) {
            return;
        }
        // The error type tells the listener whether registration had finished: "channel" if so,
        // otherwise "connect".
        boolean wasRegistered = state == WebSocketState.REGISTERED;
        state = WebSocketState.ERROR;
        events.onWebSocketError(wasRegistered ? "channel" : "connect", description);
    }

    private void onClosed(WebSocket socket) {
        if (socket != webSocket) {
            return;
        }
        state = WebSocketState.CLOSED;
        events.onWebSocketClosed();
    }

    /**
     * Moves OkHttp's callbacks onto the signalling thread.
     */
    private class ChannelListener extends WebSocketListener {
        @Override
        public void onOpen(final WebSocket socket, Response response) {
            executor.execute(() -> WebSocketClient.this.onOpen(socket));
        }

        @Override
        public void onMessage(final WebSocket socket, final String text) {
            executor.execute(() -> onText(socket, text));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close with a normal close so the handshake completes and
            // onClosed follows.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(final WebSocket socket, int code, String reason) {
            executor.execute(() -> WebSocketClient.this.onClosed(socket));
        }

        @Override
        public void onFailure(final WebSocket socket, final Throwable t, Response response) {
            // String.valueOf turns a null exception message into the text "null".
            executor.execute(() -> WebSocketClient.this.onFailure(socket, String.valueOf(t.getMessage())));
        }
    }
}
