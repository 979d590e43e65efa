package stubs.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the HTTP servers the request library (com.dortefen.commoncode.network) talks to: a
 * small server on 127.0.0.1 (free port) with fixed answers, counting the hits of each path.
 *
 *   GET  /json              {"name":"college","count":3}
 *   GET  /text              plain text "hello network"
 *   POST /echo              "posted:" + the request body, Content-Type of the request echoed back
 *   GET  /status/CODE       answers CODE with the body "status CODE"
 *   GET  /slow              the first hit waits 1500 ms before answering "slow done"; later hits
 *                           answer at once
 *   GET  /cached            "cached body N" (N = hit count), Cache-Control: max-age=600
 *   GET  /nocache           "fresh body N", Cache-Control: no-cache
 *   GET  /etag              ETag "v1": 304 when If-None-Match is "v1", else "etag body N",
 *                           Cache-Control: max-age=0
 *   GET  /file/pkg.zip      2000 bytes (0..255 repeated), Content-Disposition: filename=pkg.zip
 *   GET  /redirect          302 to /text
 *
 * lastQuery/lastHeader tell what the last request to a path carried.
 * startServer() binds a server (tests); the static start() starts one for the start command and
 * returns its base URL; url(path) is its address; stop() ends it.
 */
public class HttpStubServer {
    private HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, String> lastHeaders = new ConcurrentHashMap<>();

    private static HttpStubServer shared;

    /**
     * For the start command: starts one server for the process (once) and returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new HttpStubServer().startServer();
        }
        return shared.url();
    }

    public HttpStubServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return url() + path;
    }

    /** How many requests reached the path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** The raw query of the last request to the path, or null. */
    public String lastQuery(String path) {
        return lastHeaders.get(path + "|?");
    }

    /** A header of the last request to the path (lower-case name), or null. */
    public String lastHeader(String path, String name) {
        return lastHeaders.get(path + "|" + name.toLowerCase());
    }

    private void serve(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().getPath();
        int hit = hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            lastHeaders.put(path + "|" + header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            lastHeaders.put(path + "|?", query);
        }
        byte[] requestBody = readAll(exchange.getRequestBody());
        if (path.equals("/json")) {
            send(exchange, 200, "application/json; charset=utf-8", "{\"name\":\"college\",\"count\":3}");
        } else if (path.equals("/text")) {
            send(exchange, 200, "text/plain; charset=utf-8", "hello network");
        } else if (path.equals("/echo")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            exchange.getResponseHeaders().add("X-Request-Content-Type", String.valueOf(type));
            send(exchange, 200, "text/plain; charset=utf-8",
                    "posted:" + new String(requestBody, StandardCharsets.UTF_8));
        } else if (path.startsWith("/status/")) {
            int code = Integer.parseInt(path.substring("/status/".length()));
            send(exchange, code, "text/plain", "status " + code);
        } else if (path.equals("/slow")) {
            if (hit == 1) {
                Thread.sleep(1500);
            }
            send(exchange, 200, "text/plain", "slow done");
        } else if (path.equals("/cached")) {
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            send(exchange, 200, "text/plain", "cached body " + hit);
        } else if (path.equals("/nocache")) {
            exchange.getResponseHeaders().add("Cache-Control", "no-cache");
            send(exchange, 200, "text/plain", "fresh body " + hit);
        } else if (path.equals("/etag")) {
            exchange.getResponseHeaders().add("ETag", "v1");
            exchange.getResponseHeaders().add("Cache-Control", "max-age=0");
            if ("v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                send(exchange, 200, "text/plain", "etag body " + hit);
            }
        } else if (path.equals("/file/pkg.zip")) {
            byte[] data = new byte[2000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=pkg.zip");
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else if (path.equals("/redirect")) {
            exchange.getResponseHeaders().add("Location", url("/text"));
            exchange.sendResponseHeaders(302, -1);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
