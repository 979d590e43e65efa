/*
 * Keeps every user, group, message, talk state and session in maps guarded by the ImServer
 * instance's monitor. HTTP requests run on daemon threads of a cached pool, serve routes them, and
 * dispatch and most public methods are synchronized. storeMessage checks and records a message and
 * updates each viewer's TalkState; publish then appends msg and talk events to those viewers' open
 * sessions. A session's event list only grows: a poll's cursor indexes it, and poll waits on the
 * monitor until pushTo, login, logout or stop calls notifyAll or its capped wait runs out.
 */
package stubs.im;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the WChat IM server that com.dortefen.wchat.api.internal.ClientInternal talks to
 * (system property jiuyetong.im). A small working server on 127.0.0.1 (free port), all state in
 * memory: users, one-to-one and group talks, messages of every kind, unread counts and read
 * receipts, history, contacts, groups with invitations and notifications, search, collections,
 * commands (including the CALL commands that CommandLogic hands to the call kit), uploads and
 * downloads of media.
 *
 * Protocol: POST /api/... with a JSON body ({"session": ..., ...}); the answer is
 * {"code":0,"msg":"","data":...}. Pushes are long-polled: POST /api/poll {session, cursor, wait}
 * answers the events after cursor (type msg, msg_replace, talk, user_info, command) or waits for
 * one. POST /upload?session=..&name=.. stores a file and answers its URL, GET /media/NAME returns it.
 * GET /iminfo/getIMInfo/ (and /) answers the IM token of the user whom the request's login cookies
 * identify, the way the app's token service does: it asks the passport stand-in (property
 * jiuyetong.login.passport) whose they are, and refuses (code 401) cookies that identify nobody.
 * That user is the IM user of the same id (source 48), made with a new token the first time.
 *
 * Rules kept by the server: a login needs the user's token when one is set (40100 otherwise); a
 * login from another device kicks the older sessions (40101 on their next poll); only group members
 * may send to a group (42030); a message may be recalled only by its sender within two minutes
 * (42040/42041); the owner of a group that requires confirmation must confirm invitations made by
 * others; only the owner may transfer the group. setAvailable(false) makes every API call fail with
 * HTTP 503, as an unreachable server would.
 *
 * Group ids use source 10001. Talk type 2 is one-to-one, 4 is a group.
 */
public class ImServer {

    public static final int GROUP_SOURCE = 10001;
    public static final int TALK_NORMAL = 2;
    public static final int TALK_GROUP = 4;
    private static final long RECALL_LIMIT_MILLIS = 2 * 60 * 1000;

    private static ImServer shared;

    private HttpServer server;
    private volatile boolean available = true;
    private volatile int pollWaitCap = 20000;
    private volatile boolean autoRegister = true;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Msg> messages = new LinkedHashMap<>();
    private final Map<String, Map<String, TalkState>> talks = new HashMap<>();
    private final Map<String, List<JSONObject>> collections = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, String> checkCodes = new HashMap<>();
    private final Set<String> grabbedOrders = new HashSet<>();
    private final List<JSONObject> commandLog = new ArrayList<>();
    private final List<JSONObject> evaluations = new ArrayList<>();
    private final List<JSONObject> logUploads = new ArrayList<>();
    private long nextMsgId = 1000;
    private long lastTime;
    private long nextCollectId = 1;
    private int nextGroupNo = 1;

    private static class User {
        String id;
        int source;
        String name;
        String avatar = "";
        int gender;
        String token;
        /** A visitor without an account: talks with them are anonymous talks. */
        boolean anonymous;
        String tel = "";
        String wechat = "";
        final Set<String> friends = new HashSet<>();

        String key() {
            return ImServer.key(id, source);
        }
    }

    private static class Member {
        final String key;
        int authority;
        String nick = "";

        Member(String key, int authority) {
            this.key = key;
            this.authority = authority;
        }
    }

    private static class Invite {
        String id;
        String groupKey;
        String operatorKey;
        List<String> targets = new ArrayList<>();
        String reason = "";
        boolean done;
    }

    private static class Group {
        String id;
        String name;
        String avatar = "";
        String ownerKey;
        boolean ownerConfirm;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        final Map<String, Invite> invites = new HashMap<>();

        String key() {
            return ImServer.key(id, GROUP_SOURCE);
        }
    }

    private static class Session {
        String id;
        String userKey;
        String deviceId;
        boolean closed;
        int closeCode;
        /** Events before this index were handed out and the client came back for more. */
        int acked;
        final List<JSONObject> events = new ArrayList<>();
    }

    private static class Msg {
        long msgId;
        long time;
        int talkType;
        String senderKey;
        String receiverKey;
        String uuid = "";
        String refer = "";
        JSONObject content;
        JSONArray at;
        JSONObject shop;
        /** Set for messages only their owner sees (local inserts, invitation notices for the owner). */
        String ownerOnly;
        long cmdId;
        final Set<String> deletedFor = new HashSet<>();
        final Map<String, Integer> playStatus = new HashMap<>();
        boolean recalled;
    }

    private static class TalkState {
        String otherKey;
        int talkType;
        long unread;
        long lastShowed;
        long otherShowed = -1;
        boolean deleted;
        boolean silent;
        boolean stick;
        boolean hasAt;
        String draft = "";
        long updateTime;
    }

    private static class ApiException extends Exception {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static String key(String id, int source) {
        return id + "@" + source;
    }

    // ------------------------------------------------------------------ life cycle

    /**
     * For the start command: starts one server for the process (once) with a small demo data set
     * (see seedDemo) and returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new ImServer().startServer();
            shared.seedDemo();
        }
        return shared.url();
    }

    public static synchronized ImServer shared() {
        return shared;
    }

    public ImServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "im-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        synchronized (this) {
            for (Session session : sessions.values()) {
                session.closed = true;
            }
            notifyAll();
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** false: every /api call and upload answers HTTP 503 until set back to true. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Longest time a poll waits for an event, in ms (tests use short waits). */
    public void setPollWaitCap(int millis) {
        this.pollWaitCap = millis;
    }

    /** false: logins of unknown users are refused instead of creating the user. */
    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    // ------------------------------------------------------------------ seeding and inspection

    /** Adds or replaces a user; a non-null token must then be given at login. */
    public synchronized void addUser(String id, int source, String name, String token) {
        User user = new User();
        user.id = id;
        user.source = source;
        user.name = name;
        user.token = token;
        User old = users.get(user.key());
        if (old != null) {
            user.friends.addAll(old.friends);
        }
        users.put(user.key(), user);
    }

    /** Marks the user as an anonymous visitor. */
    public synchronized void setAnonymous(String id, int source) {
        User user = users.get(key(id, source));
        if (user != null) {
            user.anonymous = true;
        }
    }

    public synchronized void setAvatar(String id, int source, String avatar) {
        User user = users.get(key(id, source));
        if (user != null) {
            user.avatar = avatar;
        }
    }

    /** Makes the two users each other's contacts. */
    public synchronized void addFriends(String idA, int sourceA, String idB, int sourceB) {
        User a = users.get(key(idA, sourceA));
        User b = users.get(key(idB, sourceB));
        if (a != null && b != null) {
            a.friends.add(b.key());
            b.friends.add(a.key());
        }
    }

    /**
     * Creates a group owned by the first member; members are "id@source" keys. Returns the id.
     */
    public synchronized String createGroup(String name, boolean ownerConfirm, String... memberKeys) {
        Group group = new Group();
        group.id = "g" + (nextGroupNo++);
        group.name = name;
        group.ownerConfirm = ownerConfirm;
        for (int i = 0; i < memberKeys.length; i++) {
            group.members.put(memberKeys[i], new Member(memberKeys[i], i == 0 ? 1 : 3));
        }
        group.ownerKey = memberKeys.length > 0 ? memberKeys[0] : null;
        groups.put(group.key(), group);
        return group.id;
    }

    /**
     * Sends a message as if the sender's client had sent it (content is the content JSON with
     * show_type). Returns the message id.
     */
    public synchronized long sendAs(String senderId, int senderSource, String receiverId, int receiverSource, JSONObject content) {
        try {
            JSONObject message = new JSONObject();
            message.put("sender", new JSONObject().put("id", senderId).put("source", senderSource));
            message.put("receiver", new JSONObject().put("id", receiverId).put("source", receiverSource));
            message.put("talk_type", receiverSource >= GROUP_SOURCE ? TALK_GROUP : TALK_NORMAL);
            message.put("content", content);
            Msg msg = storeMessage(key(senderId, senderSource), message, null);
            publish(msg, null);
            return msg.msgId;
        } catch (JSONException | ApiException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pushes a raw command to every session of the user. */
    public synchronized void pushCommand(String userId, int userSource, String data) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", "command");
            event.put("data", data);
        } catch (JSONException ignored) {
        }
        pushTo(key(userId, userSource), event, null);
    }

    public synchronized List<JSONObject> commands() {
        return new ArrayList<>(commandLog);
    }

    public synchronized int sessionCount(String userId, int userSource) {
        int count = 0;
        for (Session session : sessions.values()) {
            if (!session.closed && session.userKey.equals(key(userId, userSource))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Events pushed to the user's open sessions that the client has not yet taken and come back
     * from (0 once every push was handled).
     */
    public synchronized int undelivered(String userId, int userSource) {
        int count = 0;
        for (Session session : sessions.values()) {
            if (!session.closed && session.userKey.equals(key(userId, userSource))) {
                count += session.events.size() - session.acked;
            }
        }
        return count;
    }

    public synchronized long unreadOf(String ownerId, int ownerSource, String otherId, int otherSource) {
        TalkState state = talkMap(key(ownerId, ownerSource)).get(key(otherId, otherSource));
        return state == null ? 0 : state.unread;
    }

    public synchronized int groupMemberCount(String groupId) {
        Group group = groups.get(key(groupId, GROUP_SOURCE));
        return group == null ? 0 : group.members.size();
    }

    public synchronized int collectionCount() {
        int count = 0;
        for (List<JSONObject> list : collections.values()) {
            count += list.size();
        }
        return count;
    }

    public synchronized List<JSONObject> logUploads() {
        return new ArrayList<>(logUploads);
    }

    /**
     * Demo data for the start command: the app user (10001, the passport stand-in's seeded account),
     * two contacts, a group and a few messages.
     */
    public synchronized void seedDemo() {
        addUser("10001", 48, "我", null);
        addUser("teacher_li", 48, "李老师", null);
        addUser("hr_wang", 48, "王经理", null);
        addFriends("10001", 48, "teacher_li", 48);
        addFriends("10001", 48, "hr_wang", 48);
        String groupId = createGroup("就业指导群", false, key("teacher_li", 48), key("10001", 48), key("hr_wang", 48));
        try {
            sendAs("teacher_li", 48, "10001", 48, new JSONObject().put("show_type", "text").put("msg", "你好，简历收到了"));
            sendAs("hr_wang", 48, "10001", 48, new JSONObject().put("show_type", "text").put("msg", "明天上午十点面试"));
            sendAs("teacher_li", 48, groupId, GROUP_SOURCE, new JSONObject().put("show_type", "text").put("msg", "本周五有招聘会"));
        } catch (JSONException ignored) {
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            byte[] data;
            synchronized (this) {
                data = media.get(path.substring("/media/".length()));
            }
            if (data == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            return;
        }
        if (path.startsWith("/iminfo/getIMInfo") || path.equals("/")) {
            readAll(exchange.getRequestBody());
            sendJson(exchange, imInfo(passportUser(exchange.getRequestHeaders().getFirst("Cookie"))));
            return;
        }
        if (!available) {
            readAll(exchange.getRequestBody());
            send(exchange, 503, "text/plain", "");
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("/upload")) {
            sendJson(exchange, upload(exchange.getRequestURI().getRawQuery(), body));
            return;
        }
        if (!path.startsWith("/api/")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        JSONObject request;
        try {
            request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            sendJson(exchange, result(40003, "bad json", null));
            return;
        }
        JSONObject response;
        try {
            if (path.equals("/api/poll")) {
                response = result(0, "", poll(request));
            } else {
                response = result(0, "", dispatch(path.substring("/api/".length()), request));
            }
        } catch (ApiException e) {
            response = result(e.code, e.getMessage(), null);
        } catch (JSONException e) {
            response = result(40003, e.getMessage(), null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            response = result(40002, "interrupted", null);
        }
        sendJson(exchange, response);
    }

    private static JSONObject result(int code, String msg, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg == null ? "" : msg);
            json.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The passport stand-in's user/info answer (userid, username) for the login cookies; null when
     * they identify nobody.
     */
    private static JSONObject passportUser(String cookie) {
        String passport = System.getProperty("jiuyetong.login.passport");
        if (cookie == null || passport == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(passport + "user/info").openConnection();
            connection.setRequestProperty("Cookie", cookie);
            JSONObject answer = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
            return answer.optInt("code", -1) == 0 ? answer.getJSONObject("data") : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private synchronized JSONObject imInfo(JSONObject account) {
        if (account == null) {
            return result(401, "未登录", null);
        }
        String id = account.optString("userid");
        if (!users.containsKey(key(id, 48))) {
            addUser(id, 48, account.optString("username"), null);
        }
        User user = users.get(key(id, 48));
        if (user.token == null) {
            user.token = "im-token-" + UUID.randomUUID();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("code", 200);
            json.put("msg", "");
            json.put("data", new JSONObject().put("appid", "YOUR_IM_APP_ID").put("imToken", user.token)
                    .put("tokenTTL", 10080).put("userId", user.id).put("userSource", user.source));
        } catch (JSONException ignored) {
        }
        return json;
    }

    private synchronized JSONObject upload(String rawQuery, byte[] body) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    try {
                        query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException ignored) {
                    }
                }
            }
        }
        Session session = sessions.get(query.get("session"));
        if (session == null || session.closed) {
            return result(40001, "not logged in", null);
        }
        String name = UUID.randomUUID().toString().substring(0, 8) + "-" + String.valueOf(query.get("name")).replaceAll("[^A-Za-z0-9._-]", "_");
        media.put(name, body);
        try {
            return result(0, "", new JSONObject().put("url", url() + "/media/" + name));
        } catch (JSONException e) {
            return result(40003, e.getMessage(), null);
        }
    }

    // ------------------------------------------------------------------ sessions and pushes

    private JSONObject poll(JSONObject request) throws ApiException, InterruptedException, JSONException {
        long wait = Math.min(request.optLong("wait", 0), pollWaitCap);
        long deadline = System.currentTimeMillis() + wait;
        synchronized (this) {
            Session session = sessions.get(request.optString("session"));
            if (session == null) {
                throw new ApiException(40001, "not logged in");
            }
            int cursor = (int) Math.max(0, request.optLong("cursor"));
            session.acked = Math.max(session.acked, Math.min(cursor, session.events.size()));
            while (true) {
                if (session.closed) {
                    throw new ApiException(session.closeCode == 0 ? 40001 : session.closeCode,
                            session.closeCode == 40101 ? "logged in elsewhere" : "logged out");
                }
                if (session.events.size() > cursor) {
                    JSONArray events = new JSONArray();
                    for (int i = cursor; i < session.events.size(); i++) {
                        events.put(session.events.get(i));
                    }
                    return new JSONObject().put("cursor", session.events.size()).put("events", events);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || server == null) {
                    return new JSONObject().put("cursor", cursor).put("events", new JSONArray());
                }
                wait(left);
            }
        }
    }

    private void pushTo(String userKey, JSONObject event, Session except) {
        for (Session session : sessions.values()) {
            if (!session.closed && session.userKey.equals(userKey) && session != except) {
                session.events.add(event);
            }
        }
        notifyAll();
    }

    private Session session(JSONObject request) throws ApiException {
        Session session = sessions.get(request.optString("session"));
        if (session == null || session.closed) {
            throw new ApiException(40001, "not logged in");
        }
        return session;
    }

    // ------------------------------------------------------------------ API

    private synchronized Object dispatch(String method, JSONObject request) throws ApiException, JSONException {
        if (method.equals("login")) {
            return login(request);
        }
        Session session = session(request);
        String me = session.userKey;
        switch (method) {
            case "logout":
                session.closed = true;
                notifyAll();
                return null;
            case "client/config":
                return new JSONObject().put("hidden_entrance", "");
            case "user/get":
                return userGet(me, request);
            case "contact/list":
                return contactList(me);
            case "contact/fuse":
                return null;
            case "search/global":
                return searchGlobal(me, request);
            case "search/messages":
                return searchMessages(me, request);
            case "msg/send":
                return msgSend(session, request);
            case "msg/history":
                return history(me, request);
            case "msg/after":
                return after(me, request);
            case "msg/by_type":
                return byType(me, request);
            case "msg/insert_local":
                return insertLocal(me, request);
            case "msg/update":
                return msgUpdate(me, request);
            case "msg/play_status":
                return playStatus(me, request);
            case "msg/delete":
                return msgDelete(me, request);
            case "msg/recall":
                return recall(me, request);
            case "msg/forwarded":
                return forwarded(me, request);
            case "talk/list":
                return talkList(me);
            case "talk/get":
                return talkGet(me, request);
            case "talk/ack":
                return talkAck(me, request);
            case "talk/delete":
                return talkDelete(me, request);
            case "talk/silent":
                return talkFlag(me, request, "silent");
            case "talk/top":
                return talkFlag(me, request, "top");
            case "talk/draft":
                return talkDraft(me, request);
            case "card/self":
                return cardOf(users.get(me));
            case "card/provide":
                return cardProvide(me, request);
            case "card/request":
                return cardRequest(me, request);
            case "card/glance":
                return cardGlance(request);
            case "group/create":
                return groupCreate(me, request);
            case "group/list":
                return groupList(me);
            case "group/invite":
                return groupInvite(me, request);
            case "group/confirm":
                return groupConfirm(me, request);
            case "group/accept":
                return groupAccept(me, request);
            case "group/quit":
                return groupQuit(me, request);
            case "group/transfer":
                return groupTransfer(me, request);
            case "command/send":
                return commandSend(me, request);
            case "call/start":
                return callStart(me, request);
            case "call/state":
                commandLog.add(new JSONObject().put("call_state", request));
                return null;
            case "captcha/get":
                return new JSONObject().put("session_id", UUID.randomUUID().toString()).put("level", 1);
            case "captcha/validate":
                if (!"1234".equals(request.optString("value"))) {
                    throw new ApiException(42010, "验证码错误");
                }
                return null;
            case "file/check":
                return fileCheck(request);
            case "order/grab":
                return orderGrab(request);
            case "evaluation/commit":
                evaluations.add(request);
                return null;
            case "collection/add":
                return collectionAdd(me, request);
            case "collection/list":
                return collectionList(me, request);
            case "collection/delete":
                return collectionDelete(me, request);
            case "bangbang/ai_words":
            case "bangbang/shops":
            case "bangbang/smart_card":
            case "bangbang/transfer_kf":
                return new JSONObject().put("code", 0).put("msg", "").put("data", new JSONArray()).toString();
            case "log/upload":
                logUploads.add(request);
                return null;
            case "public/list":
                return publicList();
            case "public/config":
                return publicConfig(request);
            case "group/join":
                return groupJoin(me, request);
            case "contact/accept":
                return contactAccept(me, request);
            default:
                throw new ApiException(40400, "unknown method " + method);
        }
    }

    private JSONObject login(JSONObject request) throws ApiException, JSONException {
        String id = request.optString("user_id");
        int source = request.optInt("source");
        String token = request.optString("token");
        String deviceId = request.optString("device_id");
        User user = users.get(key(id, source));
        if (user == null) {
            if (!autoRegister || token.isEmpty()) {
                throw new ApiException(40100, "token无效");
            }
            addUser(id, source, id, null);
            user = users.get(key(id, source));
        } else if (user.token != null && !user.token.equals(token)) {
            throw new ApiException(40100, "token无效");
        }
        if (!deviceId.isEmpty()) {
            for (Session other : sessions.values()) {
                if (!other.closed && other.userKey.equals(user.key()) && !other.deviceId.isEmpty()
                        && !other.deviceId.equals(deviceId)) {
                    other.closed = true;
                    other.closeCode = 40101;
                }
            }
        }
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.userKey = user.key();
        session.deviceId = deviceId;
        sessions.put(session.id, session);
        notifyAll();
        return new JSONObject().put("session", session.id);
    }

    // ------------------------------------------------------------------ users and groups

    private JSONObject userJson(String userKey, String viewerKey) throws JSONException {
        Group group = groups.get(userKey);
        if (group != null) {
            return groupJson(group, viewerKey);
        }
        User user = users.get(userKey);
        if (user == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", user.id);
        json.put("source", user.source);
        json.put("name", user.name);
        json.put("avatar", user.avatar);
        json.put("gender", user.gender);
        json.put("is_friend", viewerKey != null && user.friends.contains(viewerKey));
        return json;
    }

    private JSONObject groupJson(Group group, String viewerKey) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", group.id);
        json.put("source", GROUP_SOURCE);
        json.put("name", group.name);
        json.put("avatar", group.avatar);
        json.put("current_count", group.members.size());
        json.put("max_count", 500);
        json.put("stranger", viewerKey == null || !group.members.containsKey(viewerKey));
        JSONArray members = new JSONArray();
        for (Member member : group.members.values()) {
            User user = users.get(member.key);
            JSONObject item = new JSONObject();
            item.put("id", user == null ? member.key : user.id);
            item.put("source", user == null ? 0 : user.source);
            item.put("authority", member.authority);
            item.put("group_nick_name", member.nick);
            if (user != null) {
                item.put("contact", userJson(user.key(), viewerKey));
            }
            members.put(item);
        }
        json.put("members", members);
        return json;
    }

    private JSONArray userGet(String me, JSONObject request) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray wanted = request.optJSONArray("users");
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            JSONObject pair = wanted.optJSONObject(i);
            if (pair == null) {
                continue;
            }
            JSONObject json = userJson(key(pair.optString("id"), pair.optInt("source")), me);
            if (json != null) {
                result.put(json);
            }
        }
        return result;
    }

    private JSONArray contactList(String me) throws JSONException {
        JSONArray result = new JSONArray();
        User user = users.get(me);
        if (user != null) {
            List<String> friends = new ArrayList<>(user.friends);
            Collections.sort(friends);
            for (String friend : friends) {
                JSONObject json = userJson(friend, me);
                if (json != null) {
                    result.put(json);
                }
            }
        }
        return result;
    }

    private void pushUserInfo(String targetKey) throws JSONException {
        Set<String> viewers = new HashSet<>();
        Group group = groups.get(targetKey);
        if (group != null) {
            viewers.addAll(group.members.keySet());
        } else {
            viewers.add(targetKey);
            User user = users.get(targetKey);
            if (user != null) {
                viewers.addAll(user.friends);
            }
        }
        for (String viewer : viewers) {
            JSONObject event = new JSONObject().put("type", "user_info").put("user", userJson(targetKey, viewer));
            pushTo(viewer, event, null);
        }
    }

    private Group groupOf(JSONObject request) throws ApiException {
        JSONObject pair = request.optJSONObject("group");
        Group group = pair == null ? null : groups.get(key(pair.optString("id"), pair.optInt("source")));
        if (group == null) {
            throw new ApiException(42020, "群不存在");
        }
        return group;
    }

    private String nameOf(String userKey) {
        User user = users.get(userKey);
        return user == null ? userKey : user.name;
    }

    /**
     * A group notification message: the operator's and targets' names are marked as user spans.
     */
    private void groupNotification(Group group, String operatorKey, List<String> targetKeys, String action) throws JSONException, ApiException {
        StringBuilder text = new StringBuilder();
        JSONArray spans = new JSONArray();
        appendSpan(text, spans, operatorKey);
        text.append(action);
        for (int i = 0; i < targetKeys.size(); i++) {
            if (i > 0) {
                text.append("、");
            }
            appendSpan(text, spans, targetKeys.get(i));
        }
        if (!targetKeys.isEmpty()) {
            text.append("加入了群聊");
        }
        JSONObject content = new JSONObject().put("show_type", "operation_tip").put("text", text.toString()).put("users", spans);
        JSONObject message = new JSONObject();
        User operator = users.get(operatorKey);
        message.put("sender", new JSONObject().put("id", operator == null ? operatorKey : operator.id).put("source", operator == null ? 0 : operator.source));
        message.put("receiver", new JSONObject().put("id", group.id).put("source", GROUP_SOURCE));
        message.put("talk_type", TALK_GROUP);
        message.put("content", content);
        publish(storeMessage(operatorKey, message, null), null);
    }

    private void appendSpan(StringBuilder text, JSONArray spans, String userKey) throws JSONException {
        User user = users.get(userKey);
        int start = text.length();
        text.append(nameOf(userKey));
        spans.put(new JSONObject().put("id", user == null ? userKey : user.id).put("source", user == null ? 0 : user.source)
                .put("pos_start", start).put("pos_end", text.length()));
    }

    private List<String> keysOf(JSONArray pairs) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            JSONObject pair = pairs.optJSONObject(i);
            if (pair != null) {
                keys.add(key(pair.optString("id"), pair.optInt("source")));
            }
        }
        return keys;
    }

    private JSONObject groupCreate(String me, JSONObject request) throws JSONException, ApiException {
        List<String> memberKeys = new ArrayList<>();
        memberKeys.add(me);
        for (String memberKey : keysOf(request.optJSONArray("members"))) {
            if (!memberKeys.contains(memberKey) && users.containsKey(memberKey)) {
                memberKeys.add(memberKey);
            }
        }
        String id = createGroup(request.optString("name", "群聊"), false, memberKeys.toArray(new String[0]));
        Group group = groups.get(key(id, GROUP_SOURCE));
        groupNotification(group, me, memberKeys.subList(1, memberKeys.size()), "邀请");
        return new JSONObject().put("id", id).put("source", GROUP_SOURCE);
    }

    private JSONArray groupList(String me) throws JSONException {
        JSONArray result = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.containsKey(me)) {
                result.put(groupJson(group, me));
            }
        }
        return result;
    }

    private JSONObject groupInvite(String me, JSONObject request) throws ApiException, JSONException {
        Group group = groupOf(request);
        if (!group.members.containsKey(me)) {
            throw new ApiException(42030, "你不在该群中");
        }
        List<String> targets = new ArrayList<>();
        for (String target : keysOf(request.optJSONArray("members"))) {
            if (!group.members.containsKey(target) && users.containsKey(target)) {
                targets.add(target);
            }
        }
        if (targets.isEmpty()) {
            throw new ApiException(42021, "被邀请人都已在群中");
        }
        if (group.ownerConfirm && !me.equals(group.ownerKey)) {
            Invite invite = new Invite();
            invite.id = "inv" + (group.invites.size() + 1);
            invite.groupKey = group.key();
            invite.operatorKey = me;
            invite.targets = targets;
            invite.reason = request.optString("reason");
            group.invites.put(invite.id, invite);
            String confirm = "去确认";
            String text = nameOf(me) + "想邀请" + targets.size() + "位朋友加入群聊  " + confirm;
            JSONArray targetJson = new JSONArray();
            for (String target : targets) {
                User user = users.get(target);
                targetJson.put(new JSONObject().put("id", user.id).put("source", user.source));
            }
            User operator = users.get(me);
            JSONObject content = new JSONObject().put("show_type", "auth_tip").put("text", text)
                    .put("text_pos_start", text.length() - confirm.length() + 1).put("text_pos_end", text.length() + 1)
                    .put("invite_id", invite.id).put("invite_reason", invite.reason)
                    .put("operator", new JSONObject().put("id", operator.id).put("source", operator.source))
                    .put("targets", targetJson);
            JSONObject message = new JSONObject();
            message.put("sender", new JSONObject().put("id", operator.id).put("source", operator.source));
            message.put("receiver", new JSONObject().put("id", group.id).put("source", GROUP_SOURCE));
            message.put("talk_type", TALK_GROUP);
            message.put("content", content);
            publish(storeMessage(me, message, group.ownerKey), null);
            return new JSONObject().put("need_confirm", true).put("invite_id", invite.id);
        }
        addMembers(group, me, targets);
        return new JSONObject().put("need_confirm", false);
    }

    private void addMembers(Group group, String operatorKey, List<String> targets) throws JSONException, ApiException {
        for (String target : targets) {
            group.members.put(target, new Member(target, 3));
        }
        groupNotification(group, operatorKey, targets, "邀请");
        pushUserInfo(group.key());
    }

    private JSONObject groupConfirm(String me, JSONObject request) throws ApiException, JSONException {
        Group group = groupOf(request);
        if (!me.equals(group.ownerKey)) {
            throw new ApiException(42031, "只有群主可以确认邀请");
        }
        Invite invite = group.invites.get(request.optString("invite_id"));
        if (invite == null || invite.done) {
            throw new ApiException(42022, "邀请不存在或已处理");
        }
        invite.done = true;
        List<String> targets = new ArrayList<>();
        for (String target : invite.targets) {
            if (!group.members.containsKey(target)) {
                targets.add(target);
            }
        }
        if (!targets.isEmpty()) {
            addMembers(group, invite.operatorKey, targets);
        }
        return null;
    }

    private JSONObject groupAccept(String me, JSONObject request) throws ApiException, JSONException {
        Group group = groupOf(request);
        if (group.members.containsKey(me)) {
            throw new ApiException(42021, "你已在群中");
        }
        Invite invite = group.invites.get(request.optString("invite_id"));
        if (invite == null || !invite.targets.contains(me)) {
            throw new ApiException(42022, "邀请不存在或已处理");
        }
        List<String> targets = new ArrayList<>();
        targets.add(me);
        addMembers(group, invite.operatorKey, targets);
        return null;
    }

    private JSONObject groupQuit(String me, JSONObject request) throws ApiException, JSONException {
        Group group = groupOf(request);
        if (group.members.remove(me) == null) {
            throw new ApiException(42030, "你不在该群中");
        }
        if (me.equals(group.ownerKey)) {
            group.ownerKey = group.members.isEmpty() ? null : group.members.keySet().iterator().next();
            if (group.ownerKey != null) {
                group.members.get(group.ownerKey).authority = 1;
            }
        }
        groupNotification(group, me, new ArrayList<String>(), "退出了群聊");
        pushUserInfo(group.key());
        pushUserInfoTo(me, group);
        return null;
    }

    private void pushUserInfoTo(String viewer, Group group) throws JSONException {
        pushTo(viewer, new JSONObject().put("type", "user_info").put("user", groupJson(group, viewer)), null);
    }

    private JSONObject groupTransfer(String me, JSONObject request) throws ApiException, JSONException {
        Group group = groupOf(request);
        if (!me.equals(group.ownerKey)) {
            throw new ApiException(42031, "只有群主可以转让群");
        }
        JSONObject owner = request.optJSONObject("owner");
        String newOwner = owner == null ? "" : key(owner.optString("id"), owner.optInt("source"));
        Member member = group.members.get(newOwner);
        if (member == null) {
            throw new ApiException(42030, "新群主不在群中");
        }
        group.members.get(me).authority = 3;
        member.authority = 1;
        group.ownerKey = newOwner;
        pushUserInfo(group.key());
        return null;
    }

    // ------------------------------------------------------------------ messages

    private Map<String, TalkState> talkMap(String userKey) {
        Map<String, TalkState> map = talks.get(userKey);
        if (map == null) {
            map = new LinkedHashMap<>();
            talks.put(userKey, map);
        }
        return map;
    }

    private static String otherKeyOf(Msg msg, String viewer) {
        if (msg.talkType == TALK_GROUP || msg.receiverKey.endsWith("@" + GROUP_SOURCE)) {
            return msg.receiverKey;
        }
        return msg.senderKey.equals(viewer) ? msg.receiverKey : msg.senderKey;
    }

    private boolean visible(Msg msg, String viewer, String otherKey) {
        if (msg.deletedFor.contains(viewer)) {
            return false;
        }
        if (msg.ownerOnly != null && !msg.ownerOnly.equals(viewer)) {
            return false;
        }
        if (msg.receiverKey.equals(otherKey) && otherKey.endsWith("@" + GROUP_SOURCE)) {
            return true;
        }
        return (msg.senderKey.equals(viewer) && msg.receiverKey.equals(otherKey))
                || (msg.senderKey.equals(otherKey) && msg.receiverKey.equals(viewer));
    }

    private List<Msg> talkMessages(String viewer, String otherKey) {
        List<Msg> list = new ArrayList<>();
        for (Msg msg : messages.values()) {
            if (visible(msg, viewer, otherKey)) {
                list.add(msg);
            }
        }
        return list;
    }

    private JSONObject msgJson(Msg msg, String viewer) throws JSONException {
        String otherKey = otherKeyOf(msg, viewer);
        long link = -3;
        for (Msg each : talkMessages(viewer, otherKey)) {
            if (each.msgId >= msg.msgId) {
                break;
            }
            link = each.msgId;
        }
        JSONObject json = new JSONObject();
        json.put("msg_id", msg.msgId);
        json.put("link_msg_id", link);
        json.put("time", msg.time);
        json.put("talk_type", msg.talkType);
        json.put("uuid", msg.uuid);
        json.put("sender", pairJson(msg.senderKey));
        json.put("receiver", pairJson(msg.receiverKey));
        json.put("refer", msg.refer);
        json.put("content", msg.content);
        if (msg.at != null) {
            json.put("at", msg.at);
        }
        if (msg.shop != null) {
            json.put("shop", msg.shop);
        }
        TalkState state = talkMap(viewer).get(otherKey);
        json.put("read_status", msg.senderKey.equals(viewer) || state == null || msg.msgId <= state.lastShowed
                || state.unread == 0 ? 1 : 0);
        Integer play = msg.playStatus.get(viewer);
        json.put("play_status", play != null ? play : (msg.senderKey.equals(viewer) ? 1 : 0));
        return json;
    }

    private JSONObject pairJson(String userKey) throws JSONException {
        int at = userKey.lastIndexOf('@');
        return new JSONObject().put("id", userKey.substring(0, at)).put("source", Integer.parseInt(userKey.substring(at + 1)));
    }

    private String otherOf(JSONObject request) {
        JSONObject other = request.optJSONObject("other");
        return other == null ? "" : key(other.optString("id"), other.optInt("source"));
    }

    /**
     * Stores a message sent by senderKey and updates the talks of everyone who sees it; pushes
     * the message and the changed talks. ownerOnly limits it to one viewer.
     */
    private Msg storeMessage(String senderKey, JSONObject message, String ownerOnly) throws JSONException, ApiException {
        JSONObject receiver = message.optJSONObject("receiver");
        if (receiver == null) {
            throw new ApiException(40003, "缺少接收方");
        }
        String receiverKey = key(receiver.optString("id"), receiver.optInt("source"));
        Group group = groups.get(receiverKey);
        if (group == null && !users.containsKey(receiverKey)) {
            throw new ApiException(42002, "接收方不存在");
        }
        if (group != null && ownerOnly == null && !group.members.containsKey(senderKey)) {
            throw new ApiException(42030, "你不在该群中，无法发送消息");
        }
        Msg msg = new Msg();
        msg.msgId = ++nextMsgId;
        // Times strictly increase, so talks never tie on their last message.
        msg.time = message.optLong("time", 0) > 0 ? message.optLong("time") : Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = Math.max(lastTime, msg.time);
        msg.talkType = group != null ? TALK_GROUP : message.optInt("talk_type", TALK_NORMAL);
        msg.senderKey = senderKey;
        msg.receiverKey = receiverKey;
        msg.uuid = message.optString("uuid");
        msg.refer = message.optString("refer");
        msg.content = message.optJSONObject("content") == null ? new JSONObject().put("show_type", "text").put("msg", "")
                : message.optJSONObject("content");
        msg.at = message.optJSONArray("at");
        msg.shop = message.optJSONObject("shop");
        msg.ownerOnly = ownerOnly;
        messages.put(msg.msgId, msg);

        List<String> viewers = new ArrayList<>();
        if (ownerOnly != null) {
            viewers.add(ownerOnly);
        } else if (group != null) {
            viewers.addAll(group.members.keySet());
        } else {
            viewers.add(senderKey);
            if (!receiverKey.equals(senderKey)) {
                viewers.add(receiverKey);
            }
        }
        for (String viewer : viewers) {
            String otherKey = otherKeyOf(msg, viewer);
            TalkState state = talkMap(viewer).get(otherKey);
            if (state == null) {
                state = new TalkState();
                state.otherKey = otherKey;
                talkMap(viewer).put(otherKey, state);
            }
            state.talkType = msg.talkType;
            state.deleted = false;
            state.updateTime = msg.time;
            if (!viewer.equals(senderKey)) {
                state.unread++;
                if (isAtViewer(msg.at, viewer)) {
                    state.hasAt = true;
                }
            } else {
                state.lastShowed = msg.msgId;
            }
        }
        return msg;
    }

    private boolean isAtViewer(JSONArray at, String viewer) {
        for (int i = 0; at != null && i < at.length(); i++) {
            JSONObject item = at.optJSONObject(i);
            if (item != null && key(item.optString("user_id"), item.optInt("user_source")).equals(viewer)) {
                return true;
            }
        }
        return false;
    }

    /** Pushes a stored message and the talks it changed to everyone who sees it. */
    private void publish(Msg msg, Session except) throws JSONException {
        for (String viewer : viewersOf(msg)) {
            pushTo(viewer, new JSONObject().put("type", "msg").put("message", msgJson(msg, viewer)), except);
            pushTalk(viewer, otherKeyOf(msg, viewer));
        }
    }

    private List<String> viewersOf(Msg msg) {
        List<String> viewers = new ArrayList<>();
        if (msg.ownerOnly != null) {
            viewers.add(msg.ownerOnly);
            return viewers;
        }
        Group group = groups.get(msg.receiverKey);
        if (group != null) {
            viewers.addAll(group.members.keySet());
        } else {
            viewers.add(msg.senderKey);
            if (!msg.receiverKey.equals(msg.senderKey)) {
                viewers.add(msg.receiverKey);
            }
        }
        return viewers;
    }

    private void pushTalk(String viewer, String otherKey) throws JSONException {
        TalkState state = talkMap(viewer).get(otherKey);
        if (state != null) {
            pushTo(viewer, new JSONObject().put("type", "talk").put("talk", talkJson(viewer, state)), null);
        }
    }

    private JSONObject msgSend(Session session, JSONObject request) throws ApiException, JSONException {
        JSONObject message = request.optJSONObject("message");
        if (message == null) {
            throw new ApiException(40003, "缺少消息");
        }
        JSONObject sender = message.optJSONObject("sender");
        if (sender == null || !key(sender.optString("id"), sender.optInt("source")).equals(session.userKey)) {
            throw new ApiException(42001, "发送方与登录用户不符");
        }
        message.remove("time");
        Msg msg = storeMessage(session.userKey, message, null);
        // The sending session learns the message from this answer; its talk is still pushed.
        publish(msg, session);
        JSONObject view = msgJson(msg, session.userKey);
        return new JSONObject().put("msg_id", msg.msgId).put("time", msg.time).put("link_msg_id", view.optLong("link_msg_id"));
    }

    private JSONArray history(String me, JSONObject request) throws JSONException {
        String otherKey = otherOf(request);
        long before = request.has("before_msg_id") ? request.optLong("before_msg_id") : Long.MAX_VALUE;
        int count = request.optInt("count", 20);
        List<Msg> list = talkMessages(me, otherKey);
        JSONArray result = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && result.length() < count; i--) {
            if (list.get(i).msgId < before) {
                result.put(msgJson(list.get(i), me));
            }
        }
        return result;
    }

    private JSONArray after(String me, JSONObject request) throws JSONException {
        String otherKey = otherOf(request);
        long after = request.optLong("after_msg_id");
        int count = request.optInt("count", 20);
        List<JSONObject> picked = new ArrayList<>();
        for (Msg msg : talkMessages(me, otherKey)) {
            if (msg.msgId > after && picked.size() < count) {
                picked.add(msgJson(msg, me));
            }
        }
        Collections.reverse(picked);
        return new JSONArray(picked);
    }

    private JSONObject byType(String me, JSONObject request) throws JSONException {
        String otherKey = otherOf(request);
        Set<String> types = new HashSet<>();
        JSONArray showTypes = request.optJSONArray("show_types");
        for (int i = 0; showTypes != null && i < showTypes.length(); i++) {
            types.add(showTypes.optString(i));
        }
        long before = request.has("before_msg_id") ? request.optLong("before_msg_id") : Long.MAX_VALUE;
        int count = request.optInt("count", 20);
        List<Msg> list = talkMessages(me, otherKey);
        JSONArray picked = new JSONArray();
        int total = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            Msg msg = list.get(i);
            if (types.isEmpty() || types.contains(msg.content.optString("show_type"))) {
                total++;
                if (msg.msgId < before && picked.length() < count) {
                    picked.put(msgJson(msg, me));
                }
            }
        }
        TalkState state = talkMap(me).get(otherKey);
        if (state == null) {
            state = new TalkState();
            state.otherKey = otherKey;
            state.talkType = otherKey.endsWith("@" + GROUP_SOURCE) ? TALK_GROUP : TALK_NORMAL;
        }
        return new JSONObject().put("messages", picked).put("total", total).put("talk", talkJson(me, state));
    }

    private JSONObject insertLocal(String me, JSONObject request) throws ApiException, JSONException {
        long cmdId = request.optLong("cmd_id");
        if (cmdId > 0) {
            for (Msg msg : messages.values()) {
                if (msg.cmdId == cmdId && me.equals(msg.ownerOnly)) {
                    return msgJson(msg, me);
                }
            }
        }
        JSONObject message = request.optJSONObject("message");
        if (message == null) {
            throw new ApiException(40003, "缺少消息");
        }
        JSONObject sender = message.optJSONObject("sender");
        String senderKey = sender == null ? me : key(sender.optString("id"), sender.optInt("source"));
        Msg msg = storeMessage(senderKey, message, me);
        msg.cmdId = cmdId;
        String otherKey = otherKeyOf(msg, me);
        TalkState state = talkMap(me).get(otherKey);
        if (!senderKey.equals(me) && request.optBoolean("read") && state != null) {
            state.unread = Math.max(0, state.unread - 1);
        } else if (senderKey.equals(me) && !request.optBoolean("read") && state != null) {
            state.unread++;
        }
        if (request.optBoolean("recent")) {
            pushTalk(me, otherKey);
        } else if (state != null && talkMessages(me, otherKey).size() == 1) {
            // A talk that only holds a message not meant for the recent list stays hidden.
            state.deleted = true;
        }
        return msgJson(msg, me);
    }

    private Msg ownMessage(String me, JSONObject request) throws ApiException {
        Msg msg = messages.get(request.optLong("msg_id"));
        if (msg == null || !visible(msg, me, otherKeyOf(msg, me))) {
            throw new ApiException(42003, "消息不存在");
        }
        return msg;
    }

    private Object msgUpdate(String me, JSONObject request) throws ApiException {
        Msg msg = ownMessage(me, request);
        JSONObject content = request.optJSONObject("content");
        if (content == null || !content.optString("show_type").equals(msg.content.optString("show_type"))) {
            throw new ApiException(40003, "不能改变消息类型");
        }
        msg.content = content;
        return null;
    }

    private Object playStatus(String me, JSONObject request) throws ApiException {
        Msg msg = ownMessage(me, request);
        msg.playStatus.put(me, request.optInt("play_status"));
        return null;
    }

    private Object msgDelete(String me, JSONObject request) throws ApiException, JSONException {
        Msg msg = ownMessage(me, request);
        msg.deletedFor.add(me);
        pushTalk(me, otherKeyOf(msg, me));
        return null;
    }

    private Object recall(String me, JSONObject request) throws ApiException, JSONException {
        Msg msg = ownMessage(me, request);
        if (!msg.senderKey.equals(me)) {
            throw new ApiException(42040, "只能撤回自己发出的消息");
        }
        if (msg.recalled) {
            throw new ApiException(42042, "消息已撤回");
        }
        if (System.currentTimeMillis() - msg.time > RECALL_LIMIT_MILLIS) {
            throw new ApiException(42041, "发送时间超过2分钟的消息，不能被撤回");
        }
        String name = nameOf(me);
        String originType = msg.content.optString("show_type");
        JSONObject content = new JSONObject().put("show_type", "modify_msg").put("text", name + "撤回了一条消息")
                .put("replace_start", 0).put("replace_end", name.length())
                .put("replaced_text", "text".equals(originType) ? msg.content.optString("msg") : "")
                .put("origin_show_type", originType);
        msg.content = content;
        msg.recalled = true;
        for (String viewer : viewersOf(msg)) {
            pushTo(viewer, new JSONObject().put("type", "msg_replace").put("message", msgJson(msg, viewer)), null);
            pushTalk(viewer, otherKeyOf(msg, viewer));
        }
        return null;
    }

    private JSONArray forwarded(String me, JSONObject request) throws ApiException, JSONException {
        Msg card = messages.get(request.optLong("forward_msg_id"));
        if (card == null || !visible(card, me, otherKeyOf(card, me))
                || !"msg_batch_forward_card".equals(card.content.optString("show_type"))) {
            throw new ApiException(42003, "聊天记录不存在");
        }
        Set<String> allowed = new HashSet<>();
        JSONArray ids = card.content.optJSONArray("msg_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            allowed.add(ids.optString(i));
        }
        JSONArray result = new JSONArray();
        JSONArray wanted = request.optJSONArray("msg_ids");
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            String id = wanted.optString(i);
            Msg msg = allowed.contains(id) ? messages.get(Long.parseLong(id)) : null;
            if (msg == null) {
                continue;
            }
            User sender = users.get(msg.senderKey);
            result.put(new JSONObject().put("message", msgJson(msg, msg.senderKey))
                    .put("sender_name", sender == null ? "" : sender.name)
                    .put("sender_avatar", sender == null ? "" : sender.avatar));
        }
        return result;
    }

    // ------------------------------------------------------------------ talks

    private JSONObject talkJson(String viewer, TalkState state) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject other = userJson(state.otherKey, viewer);
        json.put("other", other == null ? pairJson(state.otherKey) : other);
        json.put("talk_type", state.talkType);
        json.put("unread", state.unread);
        json.put("draft", state.draft);
        json.put("has_at", state.hasAt);
        json.put("update_time", state.updateTime);
        json.put("sort_time", state.updateTime);
        json.put("last_showed_msg_id", state.lastShowed);
        json.put("other_showed_last_msg_id", state.otherShowed);
        json.put("deleted", state.deleted);
        json.put("silent", state.silent);
        json.put("stick", state.stick);
        User otherUser = users.get(state.otherKey);
        json.put("anonymous", otherUser != null && otherUser.anonymous);
        List<Msg> list = talkMessages(viewer, state.otherKey);
        if (!list.isEmpty()) {
            json.put("last_message", msgJson(list.get(list.size() - 1), viewer));
        }
        return json;
    }

    private JSONArray talkList(String me) throws JSONException {
        List<TalkState> states = new ArrayList<>();
        for (TalkState state : talkMap(me).values()) {
            if (!state.deleted) {
                states.add(state);
            }
        }
        Collections.sort(states, (a, b) -> {
            if (a.stick != b.stick) {
                return a.stick ? -1 : 1;
            }
            return Long.compare(b.updateTime, a.updateTime);
        });
        JSONArray result = new JSONArray();
        for (TalkState state : states) {
            result.put(talkJson(me, state));
        }
        return result;
    }

    private Object talkGet(String me, JSONObject request) throws JSONException {
        TalkState state = talkMap(me).get(otherOf(request));
        return state == null || state.deleted ? null : talkJson(me, state);
    }

    private Object talkAck(String me, JSONObject request) throws JSONException {
        String otherKey = otherOf(request);
        TalkState state = talkMap(me).get(otherKey);
        if (state == null) {
            return null;
        }
        List<Msg> list = talkMessages(me, otherKey);
        long last = list.isEmpty() ? 0 : list.get(list.size() - 1).msgId;
        boolean changed = state.unread != 0 || state.hasAt || state.lastShowed != last;
        state.unread = 0;
        state.hasAt = false;
        state.lastShowed = last;
        if (changed) {
            pushTalk(me, otherKey);
        }
        if (!otherKey.endsWith("@" + GROUP_SOURCE)) {
            // Read receipt: the other side learns the last message this user has seen.
            TalkState mirror = talkMap(otherKey).get(me);
            if (mirror != null && mirror.otherShowed != last) {
                mirror.otherShowed = last;
                pushTalk(otherKey, me);
            }
        }
        return null;
    }

    private Object talkDelete(String me, JSONObject request) throws ApiException, JSONException {
        String otherKey = otherOf(request);
        TalkState state = talkMap(me).get(otherKey);
        if (state == null || state.deleted) {
            throw new ApiException(42004, "会话不存在");
        }
        for (Msg msg : talkMessages(me, otherKey)) {
            msg.deletedFor.add(me);
        }
        state.deleted = true;
        state.unread = 0;
        state.hasAt = false;
        state.draft = "";
        pushTalk(me, otherKey);
        return null;
    }

    private Object talkFlag(String me, JSONObject request, String flag) throws ApiException, JSONException {
        String otherKey = otherOf(request);
        TalkState state = talkMap(me).get(otherKey);
        if (state == null || state.deleted) {
            throw new ApiException(42004, "会话不存在");
        }
        if ("silent".equals(flag)) {
            state.silent = request.optBoolean("silent");
        } else {
            state.stick = request.optBoolean("top");
        }
        pushTalk(me, otherKey);
        return null;
    }

    private Object talkDraft(String me, JSONObject request) throws JSONException {
        String otherKey = otherOf(request);
        TalkState state = talkMap(me).get(otherKey);
        if (state == null) {
            state = new TalkState();
            state.otherKey = otherKey;
            state.talkType = request.optInt("talk_type", TALK_NORMAL);
            state.updateTime = System.currentTimeMillis();
            talkMap(me).put(otherKey, state);
        }
        state.draft = request.optString("draft");
        state.deleted = false;
        pushTalk(me, otherKey);
        return null;
    }

    // ------------------------------------------------------------------ search

    private static boolean contains(String text, String keyword) {
        return text != null && !keyword.isEmpty() && text.toLowerCase().contains(keyword.toLowerCase());
    }

    private JSONObject searchGlobal(String me, JSONObject request) throws JSONException {
        String keyword = request.optString("keyword");
        int limit = request.optInt("limit", 20);
        if (limit <= 0) {
            limit = 20;
        }
        JSONArray contacts = new JSONArray();
        User self = users.get(me);
        for (String friend : self == null ? new HashSet<String>() : self.friends) {
            if (contacts.length() < limit && contains(nameOf(friend), keyword)) {
                contacts.put(userJson(friend, me));
            }
        }
        JSONArray groupResults = new JSONArray();
        JSONArray members = new JSONArray();
        for (Group group : groups.values()) {
            if (!group.members.containsKey(me)) {
                continue;
            }
            if (groupResults.length() < limit && contains(group.name, keyword)) {
                groupResults.put(groupJson(group, me));
            }
            for (Member member : group.members.values()) {
                if (members.length() >= limit || member.key.equals(me)) {
                    continue;
                }
                if (contains(nameOf(member.key), keyword) || contains(member.nick, keyword)) {
                    User user = users.get(member.key);
                    members.put(new JSONObject().put("id", user.id).put("source", user.source).put("name", user.name)
                            .put("group_nick_name", member.nick).put("group", groupJson(group, me)));
                }
            }
        }
        JSONArray talkResults = new JSONArray();
        for (TalkState state : talkMap(me).values()) {
            if (state.deleted || talkResults.length() >= limit) {
                continue;
            }
            JSONArray hits = new JSONArray();
            for (Msg msg : talkMessages(me, state.otherKey)) {
                if ("text".equals(msg.content.optString("show_type")) && contains(msg.content.optString("msg"), keyword)) {
                    hits.put(msgJson(msg, me));
                }
            }
            if (hits.length() > 0) {
                talkResults.put(new JSONObject().put("talk", talkJson(me, state)).put("messages", hits));
            }
        }
        return new JSONObject().put("contacts", contacts).put("groups", groupResults).put("group_members", members)
                .put("talks", talkResults);
    }

    private JSONArray searchMessages(String me, JSONObject request) throws JSONException {
        String keyword = request.optString("keyword");
        int limit = request.optInt("limit", Integer.MAX_VALUE);
        List<Msg> list = talkMessages(me, otherOf(request));
        JSONArray result = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && result.length() < limit; i--) {
            Msg msg = list.get(i);
            if ("text".equals(msg.content.optString("show_type")) && contains(msg.content.optString("msg"), keyword)) {
                result.put(msgJson(msg, me));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ cards, commands, business

    private JSONObject cardOf(User user) throws JSONException {
        return new JSONObject().put("tel", user == null ? "" : user.tel).put("wechat", user == null ? "" : user.wechat)
                .put("is_uptodate", true);
    }

    private JSONObject sendCard(String me, String otherKey, JSONObject content) throws JSONException, ApiException {
        JSONObject message = new JSONObject();
        message.put("sender", pairJson(me));
        message.put("receiver", pairJson(otherKey));
        message.put("talk_type", TALK_NORMAL);
        message.put("content", content);
        Msg msg = storeMessage(me, message, null);
        publish(msg, null);
        return null;
    }

    private Object cardProvide(String me, JSONObject request) throws JSONException, ApiException {
        User user = users.get(me);
        if (request.optBoolean("save_tel")) {
            user.tel = request.optString("tel");
        }
        if (request.optBoolean("save_wechat")) {
            user.wechat = request.optString("wechat");
        }
        String code = UUID.randomUUID().toString();
        checkCodes.put(code, me);
        String placeholder = "[名片]";
        return sendCard(me, otherOf(request), new JSONObject().put("show_type", "default_contactinfo_card")
                .put("text", placeholder + "的联系方式").put("check_code", code)
                .put("pos_start", 0).put("pos_end", placeholder.length()));
    }

    private Object cardRequest(String me, JSONObject request) throws JSONException, ApiException {
        String placeholder = "[名片]";
        return sendCard(me, otherOf(request), new JSONObject().put("show_type", "provide_contactinfo_card")
                .put("text", placeholder + "请求交换联系方式").put("pos_start", 0).put("pos_end", placeholder.length()));
    }

    private JSONObject cardGlance(JSONObject request) throws ApiException, JSONException {
        String owner = checkCodes.get(request.optString("check_code"));
        if (owner == null) {
            throw new ApiException(42005, "名片已失效");
        }
        return cardOf(users.get(owner));
    }

    private Object commandSend(String me, JSONObject request) throws ApiException, JSONException {
        JSONObject to = request.optJSONObject("to");
        String toKey = to == null ? "" : key(to.optString("id"), to.optInt("source"));
        if (!users.containsKey(toKey)) {
            throw new ApiException(42002, "接收方不存在");
        }
        commandLog.add(new JSONObject().put("from", me).put("to", toKey).put("data", request.optString("data")));
        pushTo(toKey, new JSONObject().put("type", "command").put("data", request.optString("data")), null);
        return null;
    }

    private JSONObject callStart(String me, JSONObject request) throws ApiException, JSONException {
        JSONObject to = request.optJSONObject("to");
        String toKey = to == null ? "" : key(to.optString("id"), to.optInt("source"));
        User callee = users.get(toKey);
        User caller = users.get(me);
        if (callee == null) {
            throw new ApiException(42002, "接收方不存在");
        }
        JSONObject data = new JSONObject();
        data.put("sender_id", caller.id).put("sender_source", caller.source).put("sender_name", caller.name).put("sender_url", caller.avatar);
        data.put("to_id", callee.id).put("to_source", callee.source).put("to_name", callee.name).put("to_url", callee.avatar);
        data.put("kf_id", request.optString("shop_id")).put("kf_source", request.optInt("shop_source"));
        data.put("cmd_id", ++nextMsgId).put("room_id", request.optString("room_id"));
        data.put("create_time", System.currentTimeMillis()).put("call_type", request.optString("call_type"));
        data.put("extend", request.optString("extend"));
        String command = new JSONObject().put("name", "CALL").put("data", data).toString();
        commandLog.add(new JSONObject().put("from", me).put("to", toKey).put("data", command));
        pushTo(toKey, new JSONObject().put("type", "command").put("data", command), null);
        return new JSONObject().put("extend", request.optString("extend"));
    }

    private Object fileCheck(JSONObject request) throws ApiException {
        String url = request.optString("url");
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (!media.containsKey(name)) {
            throw new ApiException(42006, "文件已过期或不存在");
        }
        return null;
    }

    private Object orderGrab(JSONObject request) throws ApiException {
        String orderId = request.optString("order_id");
        if (!grabbedOrders.add(orderId)) {
            throw new ApiException(42007, "订单已被抢");
        }
        return "grabbed";
    }

    private JSONObject collectionAdd(String me, JSONObject request) throws ApiException, JSONException {
        List<JSONObject> list = collections.get(me);
        if (list == null) {
            list = new ArrayList<>();
            collections.put(me, list);
        }
        if (list.size() >= 100) {
            throw new ApiException(42008, "收藏空间已满");
        }
        JSONArray msgs = request.optJSONArray("msgs");
        JSONArray items = new JSONArray();
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject item = new JSONObject(msgs.optJSONObject(i).toString());
            String senderKey = key(item.optString("sender_id"), item.optInt("sender_source"));
            User sender = users.get(senderKey);
            item.put("sender_name", sender == null ? "" : sender.name).put("sender_avatar", sender == null ? "" : sender.avatar);
            items.put(item);
        }
        String otherName = nameOf(otherOf(request));
        JSONObject collection = new JSONObject().put("collect_id", String.valueOf(nextCollectId++))
                .put("collect_time", System.currentTimeMillis()).put("other_name", otherName)
                .put("type", request.optInt("type")).put("msgs", items);
        list.add(0, collection);
        return null;
    }

    private JSONObject collectionList(String me, JSONObject request) throws JSONException {
        List<JSONObject> list = collections.get(me);
        if (list == null) {
            list = new ArrayList<>();
        }
        String last = request.optString("last_collect_id");
        int type = request.optInt("type", -1);
        int count = request.optInt("count", 10);
        JSONArray page = new JSONArray();
        boolean started = last.isEmpty();
        boolean end = true;
        for (JSONObject collection : list) {
            if (!started) {
                started = collection.optString("collect_id").equals(last);
                continue;
            }
            if (type >= 0 && collection.optInt("type") != type) {
                continue;
            }
            if (page.length() >= count) {
                end = false;
                break;
            }
            page.put(collection);
        }
        return new JSONObject().put("collections", page).put("is_end", end)
                .put("remain_size", 100 - list.size()).put("total_size", 100);
    }

    private JSONObject collectionDelete(String me, JSONObject request) throws JSONException {
        List<JSONObject> list = collections.get(me);
        Set<String> ids = new HashSet<>();
        JSONArray array = request.optJSONArray("collect_ids");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        if (list != null) {
            list.removeIf(collection -> ids.contains(collection.optString("collect_id")));
        }
        return new JSONObject().put("remain_size", 100 - (list == null ? 0 : list.size())).put("total_size", 100);
    }

    // ------------------------------------------------------------------ public accounts, QR code
    // joins and friend requests (the chat screens)

    private final Map<String, String> publicMenus = new LinkedHashMap<>();

    /** A public account (brand service) with its bottom menu JSON ({"menus":[...]}, "" for none). */
    public synchronized void addPublicAccount(String id, int source, String name, String menuJson) {
        addUser(id, source, name, null);
        publicMenus.put(key(id, source), menuJson == null ? "" : menuJson);
    }

    /** The QR code id that lets users join the group (group/join). */
    public static String groupQrCode(String groupId) {
        return "qr-" + groupId;
    }

    private JSONArray publicList() throws JSONException {
        JSONArray array = new JSONArray();
        for (String userKey : publicMenus.keySet()) {
            User user = users.get(userKey);
            array.put(new JSONObject().put("id", user.id).put("source", user.source).put("name", user.name)
                    .put("avatar", user.avatar));
        }
        return array;
    }

    private JSONObject publicConfig(JSONObject request) throws ApiException, JSONException {
        JSONObject pair = request.optJSONObject("user");
        String menu = pair == null ? null : publicMenus.get(key(pair.optString("id"), pair.optInt("source")));
        if (menu == null) {
            throw new ApiException(42040, "不是公众号");
        }
        return new JSONObject().put("menu_data", menu);
    }

    private JSONObject groupJoin(String me, JSONObject request) throws ApiException, JSONException {
        Group group = groupOf(request);
        if (group.members.containsKey(me)) {
            throw new ApiException(44008, "你已在群中");
        }
        if (!groupQrCode(group.id).equals(request.optString("qrcode_id"))) {
            throw new ApiException(44023, "二维码已失效");
        }
        List<String> targets = new ArrayList<>();
        targets.add(me);
        addMembers(group, group.ownerKey, targets);
        return null;
    }

    private JSONObject contactAccept(String me, JSONObject request) throws ApiException {
        JSONObject pair = request.optJSONObject("user");
        User other = pair == null ? null : users.get(key(pair.optString("id"), pair.optInt("source")));
        if (other == null) {
            throw new ApiException(42010, "用户不存在");
        }
        other.friends.add(me);
        users.get(me).friends.add(other.key());
        return null;
    }

    /** Puts a file among the uploaded media, as if someone had sent it, and returns its URL. */
    public synchronized String putMedia(String name, byte[] bytes) {
        media.put(name, bytes);
        return url() + "/media/" + name;
    }

    /** How many files have been uploaded or put. */
    public synchronized int mediaCount() {
        return media.size();
    }

    /**
     * A group member invites users ("id@source" keys) as their client would; in a group whose
     * owner confirms, the owner gets the invitation to confirm.
     */
    public synchronized void inviteAs(String operatorKey, String groupId, String reason, String... targetKeys) throws Exception {
        JSONArray members = new JSONArray();
        for (String target : targetKeys) {
            int at = target.lastIndexOf('@');
            members.put(new JSONObject().put("id", target.substring(0, at)).put("source", Integer.parseInt(target.substring(at + 1))));
        }
        groupInvite(operatorKey, new JSONObject().put("group", new JSONObject().put("id", groupId).put("source", GROUP_SOURCE))
                .put("members", members).put("reason", reason));
    }

    /** The owner ("id@source") of a group. */
    public synchronized String groupOwner(String groupId) {
        Group group = groups.get(key(groupId, GROUP_SOURCE));
        return group == null ? null : group.ownerKey;
    }

    /** The evaluations committed so far (the requests as sent). */
    public synchronized List<JSONObject> evaluations() {
        return new ArrayList<>(evaluations);
    }
}
