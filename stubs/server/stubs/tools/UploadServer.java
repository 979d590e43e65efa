package stubs.tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the upload servers (the WOS token service under WosUploadClient.TOKEN_URL, property
 * "jiuyetong.wos", and the WOS storage the token points to), on 127.0.0.1 (free port):
 *
 *   GET  /recruitment/wos/token?fileName=F&fileType=T
 *        {"token":..., "appId":"jiuyetong", "bucket":"college", "uploadDomain":<this server>, ...}
 *        (setTokenStatus(s) answers s with no body instead)
 *   POST /{appId}/{bucket}/{fileId}?slice=i&slices=n   header Authorization: a token given above
 *        body: slice i of the file; {"code":0,"data":{}} for a slice, and on the last one the file
 *        is stored and {"code":0,"data":{"url":<this server>/files/{appId}/{bucket}/{fileId}}};
 *        401 for an unknown token (or after expireTokens()), 400 for a slice out of order
 *   GET  /files/{appId}/{bucket}/{fileId}   the stored file
 *
 * setSliceDelay(ms) makes every slice wait (to cancel an upload on its way). startServer() binds a
 * server (tests); the static start() starts one for the start command and returns its base URL.
 */
public class UploadServer {
    public static final String PROPERTY = "jiuyetong.wos";

    private static UploadServer shared;

    private HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ByteArrayOutputStream> partial = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile int tokenStatus = 200;
    private volatile long sliceDelay;
    private volatile String lastTokenQuery;

    /** For the start command: one server for the process; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new UploadServer().startServer();
        }
        return shared.url();
    }

    public UploadServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/recruitment/wos/token", this::token);
        server.createContext("/files/", this::download);
        server.createContext("/", this::upload);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void setTokenStatus(int status) {
        tokenStatus = status;
    }

    public void setSliceDelay(long millis) {
        sliceDelay = millis;
    }

    public void expireTokens() {
        tokens.clear();
    }

    /** The query of the last token request. */
    public String getLastTokenQuery() {
        return lastTokenQuery;
    }

    /** A stored file by its path after /files/, e.g. "jiuyetong/college/ID", or null. */
    public byte[] getFile(String path) {
        return files.get(path);
    }

    public int fileCount() {
        return files.size();
    }

    private void token(HttpExchange exchange) throws IOException {
        lastTokenQuery = exchange.getRequestURI().getQuery();
        if (tokenStatus != 200) {
            send(exchange, tokenStatus, "");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        String body = "{\"token\":\"" + token + "\",\"appId\":\"jiuyetong\",\"bucket\":\"college\","
                + "\"uploadDomain\":\"" + url() + "\",\"downDomain\":\"" + url() + "/files\","
                + "\"tokenServerDomain\":\"" + url() + "\",\"secretId\":\"stand-in\","
                + "\"expire\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        send(exchange, 200, body);
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || !tokens.contains(token)) {
            send(exchange, 401, "{\"code\":401,\"message\":\"token expired\"}");
            return;
        }
        if (sliceDelay > 0) {
            try {
                Thread.sleep(sliceDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] bytes = read(exchange.getRequestBody());
        int slice = Integer.parseInt(query.getOrDefault("slice", "0"));
        int slices = Integer.parseInt(query.getOrDefault("slices", "1"));
        ByteArrayOutputStream file = slice == 0 ? new ByteArrayOutputStream() : partial.get(path);
        if (file == null || slice >= slices) {
            send(exchange, 400, "{\"code\":400,\"message\":\"slice out of order\"}");
            return;
        }
        file.write(bytes);
        if (slice < slices - 1) {
            partial.put(path, file);
            send(exchange, 200, "{\"code\":0,\"data\":{}}");
            return;
        }
        partial.remove(path);
        files.put(path, file.toByteArray());
        String address;
        try {
            address = new URI("http", null, "127.0.0.1", server.getAddress().getPort(), "/files/" + path, null, null).toASCIIString();
        } catch (Exception e) {
            address = url() + "/files/" + path;
        }
        send(exchange, 200, "{\"code\":0,\"message\":\"ok\",\"data\":{\"url\":\"" + address + "\"}}");
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file == null) {
            send(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            exchange.close();
        }
    }
}
