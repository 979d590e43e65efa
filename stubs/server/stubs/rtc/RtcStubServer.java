/*
 * Serves a room-signalling protocol over HTTP and WebSocket from one accept loop. Each accepted
 * socket gets a daemon thread that reads the request head, then either upgrades to a WebSocket
 * read loop or answers one JSON request and closes. Rooms and their two members are changed under
 * the server's monitor. Messages between members pass through handle and deliver, which do one of
 * three things: hand the message straight to a Remote, send it over a registered connection, or
 * queue it in the member's outbox or the room's pending lists until the other side registers or
 * joins. checkFulled runs after each join or register and sends the 101 notice only once per room.
 */
package stubs.rtc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the call kit's room server (WRTCConfig, property "jiuyetong.wrtc.serveurl"), on
 * 127.0.0.1 (free port), HTTP and WebSocket on one plain socket:
 *
 *   POST /requestroom              {"errcode":0,"errmsg":"ok","room_id":"r1"}
 *   POST /join/ROOM, /join2/ROOM   body: the Base64 (URL-safe) join JSON (is_caller, op_type ...)
 *        {"errcode":0,"params":{"is_initiator","client_id","room_id","register_info":"{wss_url}",
 *         "signaling_flag","messages":[offer/candidates already sent by the peer],"room_info"}}
 *        errors: 40003 room busy or full, 40004 no such room, or the code set by rejectJoin
 *   GET  /ws (WebSocket)           {"cmd":"register","roomid","clientid"} -> {"cmd":"registered"};
 *        {"cmd":"send","msg":M} relays M to the other member as {"msg":M,"error":""}; when both
 *        members are registered each gets {"type":"fulled","msgcode":101}.
 *
 * Control messages are turned into what the peer's client expects: accept -> fulled 102,
 * audio-accept -> fulled 104, cancel -> bye 201, refuse -> bye 202, bye (msgcode 0) -> bye 203
 * to the callee / 204 to the caller, bye with an error code -> 205 / 206, busy -> bye 208.
 *
 * The other party of a call is played by the server itself (Remote): joinAsCallee(roomId) makes
 * a callee for the app's outgoing call, callFrom(type) a caller whose offer waits for the app.
 * A Remote accepts, refuses, hangs up ... on request and records what it received. With
 * setAutoAnswer(ms) a callee joins and accepts every call the app starts (the start command).
 * startServer() binds one (tests); the static start() starts one for the start command and
 * returns its base URL; stop() ends it.
 */
public class RtcStubServer {
    public static final String PROPERTY = "jiuyetong.wrtc.serveurl";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private static RtcStubServer shared;

    private ServerSocket serverSocket;
    private volatile boolean running;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Socket> sockets = new ArrayList<>();
    private volatile int failRequestRoom;
    private volatile int requestRoomCount;
    private volatile int rejectJoinCode;
    private volatile String rejectJoinMessage;
    private volatile long autoAnswerMillis = -1;

    /** For the start command: one server for the process, answering calls after 3 s. */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new RtcStubServer().startServer();
            shared.setAutoAnswer(3000);
        }
        return shared.url();
    }

    public RtcStubServer startServer() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "rtc-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
    }

    // ---- controls for tests and the start command ----

    /** The next n room requests fail with errcode 500. */
    public void failRequestRoom(int n) {
        failRequestRoom = n;
    }

    public int requestRoomCount() {
        return requestRoomCount;
    }

    /** Every join fails with this code (0 lets joins through again). */
    public void rejectJoin(int code, String message) {
        rejectJoinCode = code;
        rejectJoinMessage = message;
    }

    /** A callee joins every call the app starts and accepts it after ms (-1: off). */
    public void setAutoAnswer(long ms) {
        autoAnswerMillis = ms;
    }

    public synchronized String lastRoomId() {
        String last = null;
        for (String id : rooms.keySet()) {
            last = id;
        }
        return last;
    }

    /** Whether the app's member of the room has registered its WebSocket. */
    public synchronized boolean isAppRegistered(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            return false;
        }
        for (Member m : new Member[]{room.caller, room.callee}) {
            if (m != null && m.remote == null && m.conn != null && m.registered) {
                return true;
            }
        }
        return false;
    }

    /** A callee for the app's outgoing call in roomId; it joins at once. */
    public Remote joinAsCallee(String roomId) {
        Remote remote;
        List<String> waiting;
        synchronized (this) {
            Room room = rooms.get(roomId);
            if (room == null) {
                throw new IllegalStateException("no room " + roomId);
            }
            Member member = new Member(room, false, "c" + ids.incrementAndGet());
            remote = new Remote(this, member);
            member.remote = remote;
            member.registered = true;
            room.callee = member;
            waiting = new ArrayList<>(room.pendingForCallee);
            room.pendingForCallee.clear();
        }
        for (String message : waiting) {
            remote.onMessage(message);
        }
        checkFulled(remote.member.room);
        return remote;
    }

    /** A caller in a new room, whose offer and candidate wait for the app to join as callee. */
    public Remote callFrom(String opType) {
        Remote remote;
        synchronized (this) {
            Room room = new Room("r" + ids.incrementAndGet(), opType);
            rooms.put(room.id, room);
            Member member = new Member(room, true, "c" + ids.incrementAndGet());
            remote = new Remote(this, member);
            member.remote = remote;
            member.registered = true;
            room.caller = member;
        }
        remote.sendSdp("offer");
        return remote;
    }

    /** A keepalive to the app's members of the room. */
    public void sendKeepalive(String roomId) {
        Room room;
        synchronized (this) {
            room = rooms.get(roomId);
        }
        if (room == null) {
            return;
        }
        for (Member m : new Member[]{room.caller, room.callee}) {
            if (m != null && m.remote == null) {
                deliver(m, "{\"type\":\"keepalive\"}");
            }
        }
    }

    // ---- rooms ----

    static final class Room {
        final String id;
        String opType;
        Member caller;
        Member callee;
        boolean fulledSent;
        final List<String> pendingForCallee = new ArrayList<>();
        final List<String> pendingForCaller = new ArrayList<>();

        Room(String id, String opType) {
            this.id = id;
            this.opType = opType;
        }
    }

    static final class Member {
        final Room room;
        final boolean initiator;
        final String clientId;
        Conn conn;
        Remote remote;
        boolean registered;
        boolean left;
        final List<String> outbox = new ArrayList<>();

        Member(Room room, boolean initiator, String clientId) {
            this.room = room;
            this.initiator = initiator;
            this.clientId = clientId;
        }
    }

    private String requestRoom() {
        requestRoomCount++;
        if (failRequestRoom > 0) {
            failRequestRoom--;
            return "{\"errcode\":500,\"errmsg\":\"server busy\"}";
        }
        String id;
        synchronized (this) {
            id = "r" + ids.incrementAndGet();
            rooms.put(id, new Room(id, ""));
        }
        return "{\"errcode\":0,\"errmsg\":\"ok\",\"room_id\":\"" + id + "\"}";
    }

    private String join(String roomId, String body) throws JSONException {
        JSONObject request = new JSONObject(new String(Base64.getUrlDecoder().decode(body.trim()), StandardCharsets.UTF_8));
        if (rejectJoinCode != 0) {
            return error(rejectJoinCode, rejectJoinMessage);
        }
        boolean isCaller = "true".equals(request.optString("is_caller"));
        Member member;
        List<String> messages;
        Room room;
        synchronized (this) {
            room = rooms.get(roomId);
            if (isCaller) {
                if (room == null) {
                    room = new Room(roomId, "");
                    rooms.put(roomId, room);
                }
                if (room.caller != null) {
                    return error(40003, "room is busy");
                }
                room.opType = request.optString("op_type");
                member = new Member(room, true, "c" + ids.incrementAndGet());
                room.caller = member;
                messages = new ArrayList<>(room.pendingForCaller);
                room.pendingForCaller.clear();
            } else {
                if (room == null) {
                    return error(40004, "room not found");
                }
                if (room.callee != null) {
                    return error(40003, "room is full");
                }
                member = new Member(room, false, "c" + ids.incrementAndGet());
                room.callee = member;
                messages = new ArrayList<>(room.pendingForCallee);
                room.pendingForCallee.clear();
            }
        }
        JSONObject params = new JSONObject();
        params.put("is_initiator", member.initiator);
        params.put("client_id", member.clientId);
        params.put("room_id", room.id);
        params.put("register_info", new JSONObject().put("wss_url",
                "ws://127.0.0.1:" + serverSocket.getLocalPort() + "/ws").toString());
        params.put("signaling_flag", 1);
        params.put("messages", new JSONArray(messages));
        params.put("room_info", new JSONObject().put("room_id", room.id).put("op_type", room.opType).toString());
        return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("params", params).toString();
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("errcode", code).put("errmsg", message == null ? "" : message).toString();
        } catch (JSONException e) {
            return "{\"errcode\":" + code + "}";
        }
    }

    private void register(Conn conn, JSONObject cmd) {
        String roomId = cmd.optString("roomid");
        String clientId = cmd.optString("clientid");
        Member member = null;
        List<String> queued;
        synchronized (this) {
            Room room = rooms.get(roomId);
            if (room != null) {
                for (Member m : new Member[]{room.caller, room.callee}) {
                    if (m != null && m.clientId.equals(clientId)) {
                        member = m;
                    }
                }
            }
            if (member == null) {
                conn.send("{\"msg\":\"\",\"error\":\"unknown room or client\"}");
                return;
            }
            member.conn = conn;
            member.registered = true;
            member.left = false;
            conn.member = member;
            queued = new ArrayList<>(member.outbox);
            member.outbox.clear();
        }
        conn.send("{\"cmd\":\"registered\"}");
        for (String message : queued) {
            conn.send(wrap(message));
        }
        if (member.initiator && autoAnswerMillis >= 0 && member.room.callee == null) {
            final Room room = member.room;
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(autoAnswerMillis);
                    Remote callee = joinAsCallee(room.id);
                    Thread.sleep(autoAnswerMillis);
                    if ("video".equals(room.opType)) {
                        callee.accept();
                    } else {
                        callee.audioAccept();
                    }
                } catch (Exception ignored) {
                }
            }, "rtc-stub-autoanswer");
            t.setDaemon(true);
            t.start();
        }
        checkFulled(member.room);
    }

    private void checkFulled(Room room) {
        Member a;
        Member b;
        synchronized (this) {
            if (room.fulledSent || room.caller == null || room.callee == null
                    || !room.caller.registered || !room.callee.registered) {
                return;
            }
            room.fulledSent = true;
            a = room.caller;
            b = room.callee;
        }
        deliver(a, "{\"type\":\"fulled\",\"msgcode\":101}");
        deliver(b, "{\"type\":\"fulled\",\"msgcode\":101}");
    }

    /** A message from a member (app or Remote) to the other member of its room. */
    void handle(Member from, String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String type = json.optString("type");
        String addon = json.optString("addon");
        Member peer;
        synchronized (this) {
            peer = from.initiator ? from.room.callee : from.room.caller;
        }
        String out;
        switch (type) {
            case "keepalive":
                return;
            case "accept":
                out = "{\"type\":\"fulled\",\"msgcode\":102}";
                break;
            case "audio-accept":
                out = "{\"type\":\"fulled\",\"msgcode\":104}";
                break;
            case "cancel":
                out = bye(201, addon);
                break;
            case "refuse":
                out = bye(202, addon);
                break;
            case "busy":
                out = bye(208, addon);
                break;
            case "bye": {
                String msgcode = json.optString("msgcode", "0");
                if ("0".equals(msgcode) || msgcode.isEmpty()) {
                    out = bye(from.initiator ? 203 : 204, addon);
                } else {
                    out = bye(from.initiator ? 205 : 206, addon);
                }
                break;
            }
            default:
                out = message;
                break;
        }
        if (peer == null) {
            synchronized (this) {
                (from.initiator ? from.room.pendingForCallee : from.room.pendingForCaller).add(out);
            }
            return;
        }
        deliver(peer, out);
    }

    private static String bye(int code, String addon) {
        try {
            return new JSONObject().put("type", "bye").put("msgcode", code).put("addon", addon).toString();
        } catch (JSONException e) {
            return "{\"type\":\"bye\",\"msgcode\":" + code + "}";
        }
    }

    private static String wrap(String message) {
        try {
            return new JSONObject().put("msg", message).put("error", "").toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private void deliver(Member to, String message) {
        if (to.remote != null) {
            to.remote.onMessage(message);
            return;
        }
        Conn conn;
        synchronized (this) {
            conn = to.registered && !to.left ? to.conn : null;
            if (conn == null) {
                to.outbox.add(message);
                return;
            }
        }
        conn.send(wrap(message));
    }

    // ---- sockets: HTTP and WebSocket ----

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread t = new Thread(() -> serve(socket), "rtc-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                socket.close();
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                webSocket(socket, in, out, headers.get("sec-websocket-key"));
                return;
            }
            // Only a Content-Length body is read. A request sent with chunked transfer encoding,
            // which HTTP/1.1 allows, is handled here as if its body were empty.
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String response;
            int status = 200;
            if (path.equals("/requestroom")) {
                response = requestRoom();
            } else if (path.startsWith("/join/") || path.startsWith("/join2/")) {
                response = join(path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
            } else {
                status = 404;
                response = "{\"errcode\":404,\"errmsg\":\"not found\"}";
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            socket.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        } finally {
            synchronized (sockets) {
                sockets.remove(socket);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** One WebSocket connection. */
    final class Conn {
        private final OutputStream out;
        Member member;

        Conn(OutputStream out) {
            this.out = out;
        }

        synchronized void send(String text) {
            try {
                writeFrame(out, 0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }

        synchronized void control(int opcode, byte[] payload) {
            try {
                writeFrame(out, opcode, payload);
            } catch (IOException ignored) {
            }
        }
    }

    private void webSocket(Socket socket, InputStream in, OutputStream out, String key) throws Exception {
        // The handshake does not check Sec-WebSocket-Version or the Connection header, both of
        // which RFC 6455 has a server verify. A request with no Sec-WebSocket-Key still gets a 101
        // answer, with the accept value computed from the text "null".
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Conn conn = new Conn(out);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            while (true) {
                int b0 = in.read();
                if (b0 < 0) {
                    break;
                }
                int b1 = in.read();
                boolean fin = (b0 & 0x80) != 0;
                // The three reserved bits of the first byte are not checked. RFC 6455 requires a
                // server to fail the connection when any of them is set and no extension was
                // agreed.
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = (in.read() << 8) | in.read();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | in.read();
                    }
                }
                byte[] mask = null;
                // Unmasked frames are accepted and used as they are. RFC 6455 requires a server to
                // close the connection when a client frame is not masked.
                if ((b1 & 0x80) != 0) {
                    mask = new byte[4];
                    readFully(in, mask);
                }
                byte[] payload = new byte[(int) len];
                readFully(in, payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                if (opcode == 0x8) {
                    conn.control(0x8, payload);
                    break;
                } else if (opcode == 0x9) {
                    conn.control(0xA, payload);
                } else if (opcode == 0x1 || opcode == 0x0) {
                    message.write(payload);
                    if (fin) {
                        String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
                        message.reset();
                        onText(conn, text);
                    }
                }
            }
        } finally {
            Member member = conn.member;
            if (member != null) {
                synchronized (this) {
                    if (member.conn == conn) {
                        member.conn = null;
                        member.left = true;
                    }
                }
            }
            socket.close();
        }
    }

    private void onText(Conn conn, String text) {
        JSONObject cmd;
        try {
            cmd = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        switch (cmd.optString("cmd")) {
            case "register":
                register(conn, cmd);
                break;
            case "send":
                if (conn.member != null) {
                    handle(conn.member, cmd.optString("msg"));
                }
                break;
            case "bye":
                if (conn.member != null) {
                    synchronized (this) {
                        conn.member.left = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int read = 0;
        while (read < buf.length) {
            int n = in.read(buf, read, buf.length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length & 0xff);
        } else {
            out.write(127);
            for (int i = 7; i >= 0; i--) {
                out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
            }
        }
        out.write(payload);
        out.flush();
    }
}
