package stubs.tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the college API's key service that the scanner's signed QR codes use
 * (ApiWrapperUtils, property "jiuyetong.scanner"), on 127.0.0.1 (free port):
 *
 *   GET /system/encrypt   with a "cookie" header holding daxue_session_id=...
 *       {"code":200,"msg":"ok","data":{"orgId":1,"publicKey":<base64 X.509 RSA key>}}
 *       without that cookie {"code":401,"msg":"未登录"}
 *
 * The key pair is made when the server starts; decrypt() opens what the app encrypted with the
 * public key. startServer() binds a server (tests); the static start() starts one for the start
 * command and returns its base URL.
 */
public class EncryptKeyServer {
    public static final String PROPERTY = "jiuyetong.scanner";

    private static EncryptKeyServer shared;

    private HttpServer server;
    private final KeyPair keyPair;
    private volatile String lastCookie;

    public EncryptKeyServer() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For the start command: one server for the process; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new EncryptKeyServer().startServer();
        }
        return shared.url();
    }

    public EncryptKeyServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/system/encrypt", this::encrypt);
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

    public String getLastCookie() {
        return lastCookie;
    }

    /** The plain text of a base64 RSA/ECB/PKCS1 cipher text made with the public key. */
    public String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private void encrypt(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("cookie");
        lastCookie = cookie;
        String body;
        if (cookie == null || !cookie.contains("daxue_session_id=")) {
            body = "{\"code\":401,\"msg\":\"未登录\"}";
        } else {
            String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
            body = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"orgId\":1,\"publicKey\":\"" + publicKey + "\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
