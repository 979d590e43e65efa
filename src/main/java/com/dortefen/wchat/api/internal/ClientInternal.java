/*
 * Each instance holds one user's IM session. loginBatch marks instances as logging in and closes
 * their gates, then a background thread posts /api/login and, on success, stores the session and
 * starts a long-poll thread. Requests wait on that gate, put the session into their JSON body and
 * go through post, whose reply parseResponse turns into a Result. A generation counter, bumped by
 * each login and logout, ties a login attempt or poll thread to the state it began in, so older
 * results and pollers drop out. Poll replies advance a cursor, and dispatch routes each event to
 * the command callback or the listeners.
 */
package com.dortefen.wchat.api.internal;

import android.content.Context;
import android.text.TextUtils;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.bean.InitParams;
import com.dortefen.wchat.api.bean.LoginPair;
import com.dortefen.wchat.api.bean.LoginUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 微聊引擎的一个实例：与 IM 服务端之间的 HTTP + JSON 通道。
 * 请求发到 {服务器}/api/...，服务器地址取系统属性 jiuyetong.im（默认 DEFAULT_SERVER）。
 * 登录后一个长轮询线程拉取推送（新消息、会话变化、命令等），交给 PushListener 与命令回调。
 * 登录进行中发出的请求会等登录结束再发。
 */
public final class ClientInternal {

    /**
     * Read on every request, so changing the system property redirects later calls without
     * re-creating instances.
     */
    public static final String SERVER_PROPERTY = "jiuyetong.im";
    public static final String DEFAULT_SERVER = "https://wchat.example";

    public static final int CODE_OK = 0;
    /** 网络不通或服务端无应答。 */
    public static final int CODE_NETWORK = 40002;
    /** 未登录或登录已失效。 */
    public static final int CODE_NOT_LOGGED_IN = 40001;
    /** token 无效（服务端拒绝登录）。 */
    public static final int CODE_TOKEN_INVALID = 40100;
    /** 会话被踢（同一账号在别处登录）。 */
    public static final int CODE_KICKED = 40101;

    /** 连接状态：0 未连接，1/2 连接中，3 已连接，4 被踢下线。 */
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_KICKED_OFF = 4;

    private static final int CORE_VERSION_CODE = 2104011722;
    /**
     * How long the server may hold a poll request open; pollOnce's read timeout is this plus 10 s,
     * i.e. 30000 ms.
     */
    private static final int POLL_WAIT_MILLIS = 20000;

    /** 引擎库加载结果，两项都为 0 表示成功（这里没有原生库要加载）。 */
    public static int[] loadSoResults = new int[]{0, 0};
    public static String loadFailedMsg = "";

    /**
     * Process-wide settings shared by every instance, volatile so a setter's value is seen by any
     * thread.
     */
    private static volatile Define.ServerLevel serverLevel = Define.ServerLevel.ONLINE;
    private static volatile Define.NetworkStatus networkStatus = Define.NetworkStatus.NONE;
    private static volatile Define.AppStatus appStatus = Define.AppStatus.STATUS_RUNNING;
    private static volatile Define.ProxyInfo proxyInfo;
    private static volatile boolean blockCommandAck;
    /**
     * Every instance init has created, in creation order; nothing here removes one, so
     * forceReconnect and firstLoggedIn see all of them.
     */
    private static final List<ClientInternal> instances = new CopyOnWriteArrayList<>();

    private final InitParams initParams;
    private final ExecutorService worker;
    /**
     * Copy-on-write so the poll and login threads can iterate while listeners are added or
     * removed.
     */
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();

    private volatile Define.RegReceiveCommandCb receiveCommandCb;
    private volatile Define.RegDBUpgradeCb dbUpgradeCb;
    private volatile String config = "";
    private volatile String extraConfig = "";

    private volatile String userId = "";
    private volatile int userSource = -1;
    private volatile String session = "";
    private volatile int connectionStatus = STATUS_DISCONNECTED;
    /**
     * Starts open (count 0) so requests before any login do not wait; beginLogin replaces it with
     * a closed gate that finishLogin or logout opens.
     */
    private volatile CountDownLatch loginGate = new CountDownLatch(0);
    private volatile PollThread pollThread;
    /**
     * Bumped by every beginLogin and logout; a login result or poll thread whose saved value
     * differs is stale and drops out.
     */
    private final AtomicInteger loginGeneration = new AtomicInteger();

    /**
     * 推送的接收者：type 为推送类型（msg、msg_replace、talk、user_info ...），event 为推送内容；
     * 另有连接状态与 token 失效的通知。回调在轮询线程上。
     */
    public interface PushListener {
        void onPush(String type, JSONObject event);

        void onConnectionStatusChanged(int status);

        void onTokenInvalid(String errorMessage);
    }

    public interface ResultCallback {
        void onResult(Result result);
    }

    public interface UploadProgress {
        void onProgress(float progress);
    }

    /**
     * 一次请求的结果：code 为 0 表示成功，data 为服务端返回的 data（JSONObject、JSONArray 或 null）。
     */
    public static class Result {
        public final int code;
        public final String msg;
        public final Object data;

        public Result(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg == null ? "" : msg;
            this.data = data;
        }

        public boolean ok() {
            return code == CODE_OK;
        }

        /**
         * Never null: missing or differently typed data gives an empty object, so callers can call
         * optString without checks.
         */
        public JSONObject object() {
            return data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        }

        /**
         * Same for arrays, e.g. data that is a JSONObject yields an empty array.
         */
        public JSONArray array() {
            if (data instanceof JSONArray) {
                return (JSONArray) data;
            }
            return new JSONArray();
        }
    }

    private ClientInternal(InitParams params) {
        this.initParams = params;
        // The instance's position in instances, since init adds it right after construction; used
        // only in worker thread names.
        final int index = instances.size();
        // Four daemon worker threads run async requests, execute tasks and logout calls; as
        // daemons they do not keep the process alive.
        worker = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "wchat-" + index + "-worker-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * 为每组参数创建一个引擎实例。
     */
    public static ArrayList<ClientInternal> init(InitParams[] params, Context context) {
        // A null array gives an empty list; a null entry still creates an instance, with null
        // params.
        ArrayList<ClientInternal> result = new ArrayList<>();
        if (params == null) {
            return result;
        }
        for (InitParams param : params) {
            ClientInternal client = new ClientInternal(param);
            instances.add(client);
            result.add(client);
        }
        return result;
    }

    /**
     * 服务器根地址，不带末尾的 /。
     */
    public static String getServerUrl() {
        // Trailing slashes are stripped so paths such as /api/login join cleanly; a value ending
        // in "//" loses both slashes.
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static int getCoreVersionCode() {
        return CORE_VERSION_CODE;
    }

    public static void setAppStatus(Define.AppStatus status) {
        appStatus = status;
    }

    public static Define.AppStatus getAppStatus() {
        return appStatus;
    }

    public static void setProxy(Define.ProxyInfo proxy) {
        proxyInfo = proxy;
    }

    public static void clearProxy() {
        proxyInfo = null;
    }

    public static void setNetworkStatus(Define.NetworkStatus status) {
        networkStatus = status;
    }

    public static void setServerLevel(Define.ServerLevel level) {
        serverLevel = level;
    }

    public static Define.ServerLevel getServerLevel() {
        return serverLevel;
    }

    public static void setBlockCommandAck(boolean block) {
        blockCommandAck = block;
    }

    /**
     * 让所有已登录实例的长轮询立即重连。
     */
    public static void forceReconnect() {
        // Interrupting a poll thread cuts short its back-off sleep so the next poll starts at
        // once; instances without a poller are skipped.
        for (ClientInternal client : instances) {
            PollThread thread = client.pollThread;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * 会话 id：自己@来源|对方@来源，店铺会话再加 |店铺id@店铺来源。
     */
    public static String getTalkIdByOtherShop(String selfId, int selfSource, String otherId, int otherSource, String shopId, int shopSource) {
        // Example: self a with source 1 and other b with source 2 give "a@1|b@2"; adding shop s
        // with source 3 gives "a@1|b@2|s@3".
        String talkId = selfId + "@" + selfSource + "|" + otherId + "@" + otherSource;
        if (!TextUtils.isEmpty(shopId)) {
            talkId += "|" + shopId + "@" + shopSource;
        }
        return talkId;
    }

    /**
     * 由一条消息的收发双方得到会话 id：接收方是群（来源 >= 10000）或发送方是自己时对方为接收方，否则为发送方。
     */
    public static String getTalkIdBySenderTo(String selfId, int selfSource, String senderId, int senderSource, String receiverId, int receiverSource) {
        // Example: self a@1, sender b@2, receiver a@1: the receiver is no group and the sender is
        // not self, so the talk is with the sender, "a@1|b@2". A receiver with source 10000 or
        // more is always the other side.
        boolean otherIsReceiver = receiverSource >= 10000 || (TextUtils.equals(senderId, selfId) && senderSource == selfSource);
        if (otherIsReceiver) {
            return getTalkIdByOtherShop(selfId, selfSource, receiverId, receiverSource, "", -1);
        }
        return getTalkIdByOtherShop(selfId, selfSource, senderId, senderSource, "", -1);
    }

    /**
     * 依次登录每个实例（在后台线程），全部结束后回调；有失败时回调第一个失败的错误。
     */
    public static void loginBatch(final LoginPair[] pairs, final Define.LoginCallback callback) {
        if (pairs == null) {
            return;
        }
        // Phase one, on the caller's thread: each instance enters the logging-in state at once, so
        // requests made right after this call wait on its new gate instead of failing.
        final CountDownLatch[] gates = new CountDownLatch[pairs.length];
        final int[] generations = new int[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            LoginPair pair = pairs[i];
            if (pair != null && pair.clientInternal != null) {
                // Gate and generation are read under the same lock as beginLogin, so they belong
                // to this login and not to one another thread started in between.
                synchronized (pair.clientInternal) {
                    pair.clientInternal.beginLogin(pair.loginUserInfo);
                    gates[i] = pair.clientInternal.loginGate;
                    generations[i] = pair.clientInternal.loginGeneration.get();
                }
            }
        }
        // Phase two posts the logins one after another in array order on one daemon thread; an
        // empty or all-null array still reports success.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Define.ErrorInfo first = null;
                for (int i = 0; i < pairs.length; i++) {
                    LoginPair pair = pairs[i];
                    if (pair == null || pair.clientInternal == null) {
                        continue;
                    }
                    Define.ErrorInfo info = pair.clientInternal.finishLogin(pair.loginUserInfo, gates[i], generations[i]);
                    // Only the earliest failure in array order is kept; later logins are still
                    // performed but their errors are not reported.
                    if (first == null && info.errorCode != CODE_OK) {
                        first = info;
                    }
                }
                if (callback != null) {
                    callback.onLoginCallback(first != null ? first : new Define.ErrorInfo(CODE_OK, ""));
                }
            }
        }, "wchat-login");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 退出登录：停止长轮询并通知服务端（不等待结果）。null 项跳过。
     */
    public static void logoutBatch(ClientInternal[] clients) {
        if (clients == null) {
            return;
        }
        for (ClientInternal client : clients) {
            if (client != null) {
                client.logout();
            }
        }
    }

    /**
     * 第一个已登录的实例，没有时为 null。
     */
    public static ClientInternal firstLoggedIn() {
        // Instances are checked in creation order, so with several sessions the earliest created
        // wins.
        for (ClientInternal client : instances) {
            if (client.hasSession()) {
                return client;
            }
        }
        return null;
    }

    public void setReceiveCommandCallback(Define.RegReceiveCommandCb callback) {
        this.receiveCommandCb = callback;
    }

    public void setDBUpgradeCallback(Define.RegDBUpgradeCb callback) {
        this.dbUpgradeCb = callback;
    }

    public void setConfig(String config, String extraConfig) {
        this.config = config == null ? "" : config;
        this.extraConfig = extraConfig == null ? "" : extraConfig;
    }

    public void addPushListener(PushListener listener) {
        // Adding the same listener twice has no effect, so it is not notified twice.
        if (listener != null && !pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    public void removePushListener(PushListener listener) {
        pushListeners.remove(listener);
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public String getLoginUserId() {
        return userId;
    }

    public int getLoginUserSource() {
        return userSource;
    }

    /**
     * 已登录（有有效会话）。
     */
    public boolean hasSession() {
        return !TextUtils.isEmpty(session);
    }

    public InitParams getInitParams() {
        return initParams;
    }

    /**
     * Stops any old poller and clears the session before the new login; the generation bump makes
     * a pending finishLogin of an earlier login discard its result.
     */
    private synchronized void beginLogin(LoginUserInfo info) {
        stopPolling();
        session = "";
        userId = info.userId;
        userSource = info.userSource;
        loginGeneration.incrementAndGet();
        // Closed gate: request calls now block until finishLogin or logout counts it down.
        loginGate = new CountDownLatch(1);
        setConnectionStatus(STATUS_CONNECTING);
    }

    /**
     * Runs on the login thread. The HTTP call happens outside the lock so other methods are not
     * blocked during the round trip; only applying the result is synchronized.
     */
    private Define.ErrorInfo finishLogin(LoginUserInfo info, final CountDownLatch gate, final int generation) {
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", info.userId);
            body.put("source", info.userSource);
            body.put("token", info.imToken == null ? "" : info.imToken);
            body.put("device_id", info.deviceId == null ? "" : info.deviceId);
            // Null params or fields are sent as empty strings.
            body.put("app_id", initParams == null || initParams.app_id == null ? "" : initParams.app_id);
            body.put("client_type", initParams == null || initParams.client_type == null ? "" : initParams.client_type);
            body.put("config", config);
            body.put("extra_config", extraConfig);
            // withSession is false because no session exists yet.
            Result result = post("/api/login", body, false);
            synchronized (this) {
                // E.g. logout was called while this post was in flight: the generation moved on,
                // so the returned session is dropped and no poller starts.
                if (generation != loginGeneration.get()) {
                    // A logout or another login came first; this result is stale.
                    return new Define.ErrorInfo(CODE_NOT_LOGGED_IN, "login cancelled");
                }
                if (result.ok()) {
                    // The poller started next takes this session and the current generation.
                    session = result.object().optString("session");
                    setConnectionStatus(STATUS_CONNECTED);
                    startPolling();
                } else {
                    setConnectionStatus(STATUS_DISCONNECTED);
                    // Only a token rejection notifies listeners; other failures show only in the
                    // returned error and the disconnected status.
                    if (result.code == CODE_TOKEN_INVALID) {
                        for (PushListener listener : pushListeners) {
                            listener.onTokenInvalid(result.msg);
                        }
                    }
                }
            }
            GLog.nativeLog("login " + info.userId + "@" + info.userSource + " -> " + result.code + " " + result.msg);
            return new Define.ErrorInfo(result.code, result.msg);
        } catch (JSONException e) {
            // Failures building the request body are reported as network errors.
            return new Define.ErrorInfo(CODE_NETWORK, e.getMessage());
        } finally {
            // Counted down on every path, including stale and failed logins, so waiting requests
            // wake.
            gate.countDown();
        }
    }

    private synchronized void logout() {
        // The old session is kept for the logout call because the field is cleared before that
        // request is sent.
        final String oldSession = session;
        // Bumping the generation makes an in-flight finishLogin discard its result and ends the
        // poller's loop even if it misses the interrupt.
        loginGeneration.incrementAndGet();
        stopPolling();
        session = "";
        // Opens the gate so requests waiting on a login in progress return at once with
        // CODE_NOT_LOGGED_IN.
        loginGate.countDown();
        setConnectionStatus(STATUS_DISCONNECTED);
        if (!TextUtils.isEmpty(oldSession)) {
            // The server is told on a worker thread and its reply is ignored, so logout returns
            // without network delay.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("session", oldSession);
                        post("/api/logout", body, false);
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
        GLog.nativeLog("logout " + userId + "@" + userSource);
    }

    private void setConnectionStatus(int status) {
        // Listeners hear only real changes; setting the same status again, as every successful
        // poll does, is silent.
        if (connectionStatus == status) {
            return;
        }
        connectionStatus = status;
        for (PushListener listener : pushListeners) {
            listener.onConnectionStatusChanged(status);
        }
    }

    /**
     * 同步请求；登录进行中时先等待（最多 15 秒）。未登录返回 CODE_NOT_LOGGED_IN。
     */
    public Result request(String path, JSONObject body) {
        try {
            // Waits at most 15 s; on timeout the request goes on with whatever session exists,
            // which is empty while the login is still running.
            loginGate.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller; the request still proceeds.
            Thread.currentThread().interrupt();
        }
        if (TextUtils.isEmpty(session)) {
            return new Result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        // A null body is replaced by an empty object, and post then adds the session to it.
        return post(path, body == null ? new JSONObject() : body, true);
    }

    /**
     * 异步请求，回调在工作线程上。
     */
    public void requestAsync(final String path, final JSONObject body, final ResultCallback callback) {
        // Up to four requests run at once; further ones queue in the pool.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Result result = request(path, body);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 在工作线程上执行任务。
     */
    public void execute(Runnable runnable) {
        worker.execute(runnable);
    }

    private Result post(String path, JSONObject body, boolean withSession) {
        HttpURLConnection connection = null;
        try {
            if (withSession) {
                // Adds the session to the caller's own JSONObject, so that object carries it
                // afterwards.
                body.put("session", session);
            }
            connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            return parseResponse(connection);
        } catch (IOException | JSONException e) {
            GLog.e("ClientInternal", "request " + path + " failed: " + e);
            return new Result(CODE_NETWORK, "网络错误", null);
        } finally {
            // Disconnect runs on success and failure, releasing the connection after each request.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Result parseResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Status 400 and above is read from the error stream, since the input stream throws for
        // those codes.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = in == null ? "" : readAll(in);
        // An error status with no body, e.g. 502, gives CODE_NETWORK with msg "HTTP 502"; an error
        // status with a JSON body still uses that body's code.
        if (status >= 400 && TextUtils.isEmpty(text)) {
            return new Result(CODE_NETWORK, "HTTP " + status, null);
        }
        try {
            JSONObject json = new JSONObject(text);
            Object data = json.opt("data");
            // Example: {"code":0,"data":{"session":"s"}} gives code 0, msg "" and the data object;
            // a missing code counts as CODE_NETWORK, and a JSON null data becomes null.
            return new Result(json.optInt("code", CODE_NETWORK), json.optString("msg"), data == JSONObject.NULL ? null : data);
        } catch (JSONException e) {
            return new Result(CODE_NETWORK, "bad response", null);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closes the stream after draining it; the text is decoded as UTF-8.
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 上传文件，返回它的网络地址；失败抛出 IOException。
     */
    public String upload(File file, UploadProgress progress) throws IOException {
        if (TextUtils.isEmpty(session)) {
            throw new IOException("not logged in");
        }
        HttpURLConnection connection = null;
        FileInputStream in = null;
        try {
            // Session and file name travel URL-encoded in the query, and the body is the raw file
            // bytes.
            String url = getServerUrl() + "/upload?session=" + URLEncoder.encode(session, "UTF-8")
                    + "&name=" + URLEncoder.encode(file.getName(), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            long total = file.length();
            // Fixed-length mode streams the file instead of buffering it all in memory, and
            // requires the bytes sent to match file.length().
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            in = new FileInputStream(file);
            byte[] buffer = new byte[16 * 1024];
            long sent = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                if (progress != null && total > 0) {
                    // Example: a 40000-byte file read in 16 KiB chunks reports 0.4096, 0.8192 and
                    // 1.0; an empty file reports nothing because total is 0.
                    progress.onProgress(Math.min(1f, sent / (float) total));
                }
            }
            out.close();
            Result result = parseResponse(connection);
            if (!result.ok()) {
                throw new IOException("upload refused: " + result.code + " " + result.msg);
            }
            // A successful reply without data.url yields an empty string.
            return result.object().optString("url");
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void startPolling() {
        // The poller keeps its own session and generation, so a later login cannot hand it new
        // credentials; it can only stop it.
        PollThread thread = new PollThread(session, loginGeneration.get());
        pollThread = thread;
        thread.start();
    }

    private void stopPolling() {
        PollThread thread = pollThread;
        pollThread = null;
        if (thread != null) {
            // running is cleared before the interrupt, so a poller woken from its back-off exits
            // instead of polling again.
            thread.running = false;
            thread.interrupt();
        }
    }

    private void dispatch(JSONObject event) {
        String type = event.optString("type");
        // Command events go only to the command callback, with their data as text, and never reach
        // the push listeners.
        if ("command".equals(type)) {
            Define.RegReceiveCommandCb callback = receiveCommandCb;
            if (callback != null) {
                callback.done(event.optString("data"));
            }
            return;
        }
        for (PushListener listener : pushListeners) {
            // A listener's runtime exception is logged and does not stop the remaining listeners
            // or the poll loop.
            try {
                listener.onPush(type, event);
            } catch (RuntimeException e) {
                GLog.e("ClientInternal", "push listener failed: " + e);
            }
        }
    }

    /**
     * 长轮询：每次取游标之后的推送；网络失败时标记连接中并退避重试；会话失效或被踢时停止。
     */
    private class PollThread extends Thread {
        private final String pollSession;
        private final int generation;
        volatile boolean running = true;
        /**
         * Starts at 0 for each new poller and moves only when a reply carries a cursor.
         */
        private long cursor = 0;

        PollThread(String pollSession, int generation) {
            super("wchat-poll");
            setDaemon(true);
            this.pollSession = pollSession;
            this.generation = generation;
        }

        @Override
        public void run() {
            int failures = 0;
            // Loops until stopPolling clears running or a login or logout changes the generation.
            while (running && generation == loginGeneration.get()) {
                Result result;
                try {
                    JSONObject body = new JSONObject();
                    body.put("session", pollSession);
                    body.put("cursor", cursor);
                    body.put("wait", POLL_WAIT_MILLIS);
                    result = pollOnce(body);
                } catch (JSONException e) {
                    return;
                }
                // Checked again after the long wait, so a reply that arrives after logout or a new
                // login is discarded unseen.
                if (!running || generation != loginGeneration.get()) {
                    return;
                }
                if (result.ok()) {
                    failures = 0;
                    setConnectionStatus(STATUS_CONNECTED);
                    JSONObject data = result.object();
                    // Keeps the old cursor when the reply has none, so the same range is asked for
                    // again.
                    cursor = data.optLong("cursor", cursor);
                    JSONArray events = data.optJSONArray("events");
                    for (int i = 0; events != null && i < events.length(); i++) {
                        JSONObject event = events.optJSONObject(i);
                        if (event != null) {
                            dispatch(event);
                        }
                    }
                } else if (result.code == CODE_KICKED || result.code == CODE_NOT_LOGGED_IN) {
                    // Locked and checked against the generation so an ending poller cannot clear a
                    // session that a newer login has just set.
                    synchronized (ClientInternal.this) {
                        if (generation == loginGeneration.get()) {
                            session = "";
                            // Kicked gives STATUS_KICKED_OFF and an expired session gives
                            // STATUS_DISCONNECTED; either way the thread ends and nothing polls
                            // until the next login.
                            setConnectionStatus(result.code == CODE_KICKED ? STATUS_KICKED_OFF : STATUS_DISCONNECTED);
                        }
                    }
                    return;
                } else {
                    failures++;
                    setConnectionStatus(STATUS_CONNECTING);
                    try {
                        // Back-off grows by 200 ms per consecutive failure up to 5 s: the first
                        // failure waits 200 ms, the 25th and later 5000 ms.
                        Thread.sleep(Math.min(5000, 200L * failures));
                    } catch (InterruptedException e) {
                        // forceReconnect or logout interrupts the back-off.
                    }
                }
            }
        }

        private Result pollOnce(JSONObject body) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(getServerUrl() + "/api/poll").openConnection();
                connection.setConnectTimeout(10000);
                // The read timeout exceeds the server's hold time by 10 s, 30000 ms in all, so an
                // idle long poll does not time out.
                connection.setReadTimeout(POLL_WAIT_MILLIS + 10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
                return parseResponse(connection);
            } catch (IOException e) {
                // Only I/O errors are caught here; the message carries the exception text, unlike
                // post's fixed one.
                return new Result(CODE_NETWORK, e.toString(), null);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
