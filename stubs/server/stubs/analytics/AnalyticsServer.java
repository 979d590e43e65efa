package stubs.analytics;

import com.dortefen.wmda.analysis.pb.data.ApiProto;
import com.dortefen.wmda.analysis.pb.runtime.ProtoSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the servers that take the analytics uploads (not the real services). One HTTP server
 * on 127.0.0.1 (free port) with three groups of endpoints, each decoding what the app sends:
 * <ul>
 * <li>action log: .../trackaction (multipart "logfile" = zip of URL-encoded log lines) and
 * .../realtimeaction (multipart "logfile" = gzip of log lines) under /api/log/; answers "0" (ok)
 * or "1". System property: jiuyetong.actionlog = url.</li>
 * <li>WMDA analysis: /analysis/regist and /analysis/report; the body is AES encrypted with the
 * session key carried RSA-encrypted in the wmda-sign header (decrypted here with the private key of
 * the stand-in key pair whose public key the app holds), gzip when Content-Encoding says so, then
 * protobuf (ApiProto). System property: jiuyetong.wmda = url.</li>
 * <li>media report: /report/... JSON bodies; answers {"code":0} or {"code":1}.
 * System property: jiuyetong.report = url.</li>
 * </ul>
 * failNext(prefix, n) makes the next n requests whose path starts with prefix fail. Tests make their
 * own with new AnalyticsServer().start(); the start command calls the static start().
 */
public class AnalyticsServer {

    /** PKCS#8 private key of the stand-in key pair (public key in ServerConfig / DeviceInfoUtil) */
    private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAImj96NX6gefL/BDa8bew5ubEpj4eZg00AHGrx+YbpABA3rCqHHM1wDU7Z7VWMX1J76sQCLfUgksUWyAiZLRSdJUcZJZKajcye3eMZ/4b2ML8OOdoUMAcJGxw81f/r1HhYlFKSQcxPM5f1VFol5rJnbW+K3vKGnEmX+77k9ZGe/PAgMBAAECgYANWDpgOdvU1Vg+gSrn4x0v7v8EmcKgQS6RnYPJGmxNxeticZEHR4bo67wGFEVBHB24XNbzCpfXj9ZtIKE1/NidSM/Ze/MLnBE38oBdLtZ/9zgckBFoi3G7WAIGbnxRNuBBh1y9UiRYZxodxrgs9MCgRvzkLgJkoqyhcMB6ZWA+sQJBAJvx722w7dtGIB31uU6XXzM763r0ZkPBuYRS+O8Focw7sbVqKIPs4Ayc6ED5ONhfBELX6YIkienqfSymGX5LFr0CQQDh839P2hZ/v8EH2zf//ucCr3+pkOBoyffGZ8mK4691Gu28dOcszQN8EqhKcbisa4u8IPZEnzR/+ycWQWU9u797AkBDgQHkmK8NuRhT/7c8VvglxG1Vpw/Rir1Uk1oglW6JatmtLwvkt5fwvccnwPojZ1X/3Vi+NjTg5dlTh38HlVd9AkEAofAcHKTXXzOVKwZIema8NkaFnofA7hliRYZ5AdvxEmL8ZAb88DT2/GN6ze/3RUvG2ExfdAsOW3MrLl4sKzR2JQJACi8O4fNfsKrk3ltF/eUfFEFcvEtXacc6FsOnLrx0OS/AOZ6pkeYP2Yflhb5YiIm3mGxaAh0whlkrd+2KewpYcA==";

    /** One decoded action log line, split on \u0001 */
    public static final class ActionLogLine {
        public final String endpoint;
        public final String[] fields;

        ActionLogLine(String endpoint, String line) {
            this.endpoint = endpoint;
            this.fields = line.split("\u0001", -1);
        }

        public String imei() { return fields[0]; }
        public String userId() { return fields[1]; }
        public String time() { return fields[5]; }
        public String cate() { return fields[6]; }
        public String backup() { return fields[8]; }
        public String pagetype() { return fields[9]; }
        public String request() { return fields[10]; }
        public String trackurl() { return fields[11]; }
        public String operate() { return fields[13]; }
    }

    /** One action log upload: the form fields and the decoded lines */
    public static final class ActionLogUpload {
        public final String endpoint;
        public final Map<String, String> params;
        public final List<ActionLogLine> lines;

        ActionLogUpload(String endpoint, Map<String, String> params, List<ActionLogLine> lines) {
            this.endpoint = endpoint;
            this.params = params;
            this.lines = lines;
        }
    }

    /** One decoded WMDA request */
    public static final class WmdaUpload {
        public final String endpoint;
        public final String appKey;
        public final ApiProto.Report.Request report;
        public final ApiProto.Regist.Request regist;

        WmdaUpload(String endpoint, String appKey, ApiProto.Report.Request report, ApiProto.Regist.Request regist) {
            this.endpoint = endpoint;
            this.appKey = appKey;
            this.report = report;
            this.regist = regist;
        }
    }

    /** One media report request */
    public static final class MediaReport {
        public final String path;
        public final JSONObject body;
        public final boolean accepted;

        MediaReport(String path, JSONObject body, boolean accepted) {
            this.path = path;
            this.body = body;
            this.accepted = accepted;
        }
    }

    private HttpServer server;
    public String url;

    private static AnalyticsServer shared;

    /** For the start command: starts one server for the process (once) and returns its base URL */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new AnalyticsServer().startServer();
        }
        return shared.url;
    }

    private final LinkedBlockingQueue<ActionLogUpload> actionLogs = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<WmdaUpload> wmda = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<MediaReport> reports = new LinkedBlockingQueue<>();
    private final Map<String, AtomicInteger> failures = new ConcurrentHashMap<>();
    private final AtomicInteger uuids = new AtomicInteger();

    public AnalyticsServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/log/", this::handleActionLog);
        server.createContext("/analysis/", this::handleWmda);
        server.createContext("/report/", this::handleReport);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Sets the system properties that point the app at this stand-in */
    public void applySystemProperties() {
        System.setProperty("jiuyetong.actionlog", url);
        System.setProperty("jiuyetong.wmda", url);
        System.setProperty("jiuyetong.report", url);
    }

    public void failNext(String pathPrefix, int count) {
        failures.put(pathPrefix, new AtomicInteger(count));
    }

    private boolean shouldFail(String path) {
        for (Map.Entry<String, AtomicInteger> e : failures.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getValue().getAndDecrement() > 0) {
                return true;
            }
        }
        return false;
    }

    public ActionLogUpload awaitActionLog(long timeoutMs) throws InterruptedException {
        return actionLogs.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public WmdaUpload awaitWmda(long timeoutMs) throws InterruptedException {
        return wmda.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public MediaReport awaitReport(long timeoutMs) throws InterruptedException {
        return reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    // ---- action log ----

    private void handleActionLog(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            byte[] file = parseMultipart(body, contentType, fields);
            List<ActionLogLine> lines = new ArrayList<>();
            if (path.endsWith("/realtimeaction")) {
                for (String line : new String(gunzip(file), StandardCharsets.UTF_8).split("\r\n")) {
                    if (!line.isEmpty()) {
                        lines.add(new ActionLogLine("realtimeaction", line));
                    }
                }
            } else {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
                List<String> names = new ArrayList<>();
                Map<String, byte[]> entries = new HashMap<>();
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    names.add(entry.getName());
                    entries.put(entry.getName(), readAll(zip));
                }
                Collections.sort(names);
                for (String name : names) {
                    for (String line : new String(entries.get(name), StandardCharsets.UTF_8).split("\r\n")) {
                        if (!line.isEmpty()) {
                            lines.add(new ActionLogLine("trackaction", URLDecoder.decode(line, "utf-8")));
                        }
                    }
                }
            }
            boolean fail = shouldFail(path);
            if (!fail) {
                actionLogs.add(new ActionLogUpload(path.substring(path.lastIndexOf('/') + 1), fields, lines));
            }
            send(ex, 200, (fail ? "1" : "0").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, new byte[0]);
        }
    }

    private static byte[] parseMultipart(byte[] body, String contentType, Map<String, String> fields) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = text.indexOf(boundary);
        while (pos >= 0) {
            int start = pos + boundary.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headerEnd);
            String headers = text.substring(start, headerEnd);
            String value = text.substring(headerEnd + 4, next);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return file;
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a) + a.length();
        return s.substring(i, s.indexOf(b, i));
    }

    // ---- WMDA ----

    private void handleWmda(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = readAll(ex.getRequestBody());
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = gunzip(body);
            }
            byte[] aesKey = rsaDecrypt(Base64.getUrlDecoder().decode(ex.getRequestHeaders().getFirst("wmda-sign")));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            byte[] plain = cipher.doFinal(body);
            String appKey = ex.getRequestHeaders().getFirst("Authorization");
            boolean fail = shouldFail(path);
            byte[] answer;
            if (path.endsWith("/regist")) {
                ApiProto.Regist.Request req = ApiProto.Regist.Request.parseFrom(plain);
                ApiProto.Regist.Response rsp = new ApiProto.Regist.Response();
                if (fail) {
                    rsp.status = 1;
                    rsp.desc = "stand-in failure";
                } else {
                    rsp.uuid = "stub-uuid-" + uuids.incrementAndGet();
                    rsp.flag = 1;
                    wmda.add(new WmdaUpload("regist", appKey, null, req));
                }
                answer = ProtoSerializer.toByteArray(rsp);
            } else {
                ApiProto.Report.Request req = ApiProto.Report.Request.parseFrom(plain);
                ApiProto.Report.Response rsp = new ApiProto.Report.Response();
                if (fail) {
                    rsp.status = 1;
                    rsp.desc = "stand-in failure";
                } else {
                    wmda.add(new WmdaUpload("report", appKey, req, null));
                }
                answer = ProtoSerializer.toByteArray(rsp);
            }
            send(ex, 200, answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, new byte[0]);
        }
    }

    private static byte[] rsaDecrypt(byte[] data) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    // ---- media report ----

    private void handleReport(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            JSONObject json = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            boolean fail = shouldFail(path);
            reports.add(new MediaReport(path, json, !fail));
            send(ex, 200, ("{\"code\":" + (fail ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, new byte[0]);
        }
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

}
