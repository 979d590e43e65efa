package stubs.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's API server (GlobalConstant.NetConfig, property "jiuyetong.server") as
 * far as the privacy-update check (college://privacy/checkUpdate) uses it, on 127.0.0.1 (free
 * port):
 *
 *   GET /agreement/getUpgradeAgreement?agreementCode=C&clientVersion=N
 *       {"agreementVersion": V, "agreementContent": "<html with links>"}: the agreement it holds
 *       under code C, V its current version; a code it does not hold gets 404 (no agreement)
 *
 * It holds the upgrade agreement of each app that PrivacyAlertResponsibility names
 * ("<name>-upgrade_agreement-android"), all at one version (setAgreementVersion, 2 at start).
 *
 * lastQuery is the query of the last request. startServer() binds a server (tests); the static
 * start() starts one for the start command and returns its base URL; stop() ends it.
 */
public class PrivacyServer {
    public static final String PROPERTY = "jiuyetong.server";

    private static PrivacyServer shared;

    private HttpServer server;
    private final List<String> agreementCodes = Arrays.asList("yqkt-upgrade_agreement-android",
            "xiaoqi-upgrade_agreement-android", "rcsc002-upgrade_agreement-android");
    private volatile int agreementVersion = 2;
    private volatile String lastQuery;

    /** For the start command: one server for the process; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new PrivacyServer().startServer();
        }
        return shared.url();
    }

    public PrivacyServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agreement/getUpgradeAgreement", this::agreement);
        server.start();
        return this;
    }

    private void agreement(HttpExchange exchange) throws IOException {
        String query = lastQuery = exchange.getRequestURI().getRawQuery();
        boolean held = query != null && agreementCodes.stream().anyMatch(c -> query.matches("(.*&)?agreementCode=" + c + "(&.*)?"));
        String body = !held ? "{}" : "{\"agreementVersion\":" + agreementVersion + ",\"agreementContent\":"
                + "\"我们更新了<a href=\\\"https://portal.campus-app.example/#/privacyPolicy\\\">《隐私政策》</a>（第"
                + agreementVersion + "版），请阅读并同意后继续使用。\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(held ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAgreementVersion(int version) {
        agreementVersion = version;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
