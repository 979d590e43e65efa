package stubs.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the passport server of the login SDK (LoginSetting.passportUrl, property
 * "jiuyetong.login.passport") on 127.0.0.1 (free port). Every answer is
 * {"code":0|n,"msg":"..","data":{..}}; a logged-in request carries "Cookie: PPU=<token>".
 * Passwords and the fingerprint arrive RSA-encrypted (RsaStandIn).
 *
 *   .../login/app/dologin        username, password          login with password
 *   .../mobile/getcode           mobile, codetype            issues a 6-digit SMS code, data.tokencode
 *                                                            (codetype 1 = register: 514 if registered)
 *   .../mobile/app/login         mobile, mobilecode, tokencode  login with the code (new phone: new account)
 *   .../mobile/app/doreg         mobile, mobilecode, tokencode, password, username  register
 *   .../gateway/app/login        gatewaydata "gw:<phone>"    one-tap login
 *   .../v2/oauthlogin/android    type, code                  third-party login (one account a code)
 *   .../user/info, .../ppu/validate, .../logout              the logged-in user
 *   .../unsubscribe/app/do       deletes the logged-in account (what the cancel page calls)
 *   .../sec/unsubscribe/app/ui   the cancel page
 *   .../finger/android/{token,open,login/init,verify,login,close}  biometric login
 *   .../challenge/scan/app/{init,check}  QR login confirm (param from newQrParam)
 *   .../app/config, .../android/config  empty configs
 *
 * Seeded account: 13800138000 / pass1234, user id 10001, name "testuser". lastCode(phone) is the
 * last SMS code; lastParams(path) the params of the last request to a path. startServer() binds (tests); the static
 * start() starts one for the start command and returns its base URL; stop() ends it.
 */
public class PassportServer {
    public static final String PROPERTY = "jiuyetong.login.passport";

    public static class Account {
        public final String userId;
        public final String phone;
        public String userName;
        public String password;
        public String biometricToken;

        Account(String userId, String phone, String userName, String password) {
            this.userId = userId;
            this.phone = phone;
            this.userName = userName;
            this.password = password;
        }
    }

    private static PassportServer shared;

    private HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> directTickets = new ConcurrentHashMap<>();
    private final Map<String, String> qrStates = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextUserId = 10002;
    private final Map<String, Map<String, String>> paramsByPath = new ConcurrentHashMap<>();

    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new PassportServer().startServer();
        }
        return shared.url();
    }

    public PassportServer startServer() throws IOException {
        accounts.put("13800138000", new Account("10001", "13800138000", "testuser", "pass1234"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public Account account(String phone) {
        return accounts.get(phone);
    }

    /**
     * The params of the last request to a path ending with pathEnd, null when there was none.
     */
    public Map<String, String> lastParams(String pathEnd) {
        for (Map.Entry<String, Map<String, String>> entry : paramsByPath.entrySet()) {
            if (entry.getKey().endsWith(pathEnd)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String lastCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    /**
     * A new QR login waiting for confirmation; its state is "waiting" until confirmed.
     */
    public String newQrParam() {
        String param = UUID.randomUUID().toString();
        qrStates.put(param, "waiting");
        return param;
    }

    public String qrState(String param) {
        return qrStates.get(param);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, fail(500, String.valueOf(e)));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(readBody(exchange)));
        paramsByPath.put(path, params);
        Account user = userOf(exchange);
        String answer;
        if (path.endsWith("/login/app/dologin")) {
            answer = passwordLogin(params);
        } else if (path.endsWith("/mobile/getcode")) {
            answer = getCode(params);
        } else if (path.endsWith("/mobile/app/login")) {
            answer = codeLogin(params);
        } else if (path.endsWith("/mobile/app/doreg")) {
            answer = register(params);
        } else if (path.endsWith("/gateway/app/login")) {
            String data = params.get("gatewaydata");
            answer = data != null && data.startsWith("gw:") ? login(accountFor(data.substring(3)), "登录成功")
                    : fail(1, "一键登录失败");
        } else if (path.endsWith("/v2/oauthlogin/android")) {
            String code = params.get("code");
            answer = code == null || code.isEmpty() ? fail(1, "授权失败")
                    : login(accountFor(params.get("type") + "_" + code), "登录成功");
        } else if (path.endsWith("/user/info")) {
            answer = user == null ? fail(1, "登录已失效") : ok("成功", userInfo(user));
        } else if (path.endsWith("/ppu/validate") || path.endsWith("/ppu/validateswitchaccount")) {
            answer = user == null ? fail(1, "登录已失效") : ok("成功", "{\"userid\":\"" + user.userId + "\"}");
        } else if (path.endsWith("/logout")) {
            String ppu = ppuOf(exchange);
            if (ppu != null) {
                tokens.remove(ppu);
            }
            answer = ok("退出成功", "{}");
        } else if (path.endsWith("/unsubscribe/app/do")) {
            answer = user == null ? fail(1, "登录已失效") : deleteAccount(user);
        } else if (path.endsWith("/unsubscribe/app/ui")) {
            sendHtml(exchange, "<html><body><h3>注销账号</h3><button onclick=\"prompt(JSON.stringify({reqFunction:'hybridRequest',"
                    + "jsCallback:'done',reqParams:{url:location.origin+'/sec/demo/unsubscribe/app/do',method:'post'}}))\">确认注销</button>"
                    + "</body></html>");
            return;
        } else if (path.endsWith("/finger/android/token")) {
            answer = user == null ? fail(1, "登录已失效") : ok("成功", "{\"token\":\"" + challenge(user.userId) + "\"}");
        } else if (path.endsWith("/finger/android/open")) {
            answer = fingerOpen(params);
        } else if (path.endsWith("/finger/android/login/init")) {
            Account owner = byUserId(params.get("uid"));
            answer = owner == null || owner.biometricToken == null || !owner.biometricToken.equals(params.get("biometrictoken"))
                    ? fail(2561, "生物识别已失效")
                    : ok("成功", "{\"action\":2,\"challengeid\":4,\"challengetoken\":\"" + challenge(owner.userId) + "\"}");
        } else if (path.endsWith("/finger/android/verify")) {
            answer = fingerVerify(params);
        } else if (path.endsWith("/finger/android/login")) {
            String userId = directTickets.remove(String.valueOf(params.get("ticket")));
            answer = userId == null ? fail(1, "登录失败") : login(byUserId(userId), "登录成功");
        } else if (path.endsWith("/finger/android/close")) {
            for (Account a : accounts.values()) {
                if (a.biometricToken != null && a.biometricToken.equals(params.get("biometrictoken"))) {
                    a.biometricToken = null;
                }
            }
            answer = ok("关闭成功", "{}");
        } else if (path.endsWith("/challenge/scan/app/init")) {
            answer = user == null ? fail(1, "请先登录") : !qrStates.containsKey(params.get("param"))
                    ? fail(-138, "二维码已失效") : ok("确认在网页上登录" + user.userName + "？", "{}");
        } else if (path.endsWith("/challenge/scan/app/check")) {
            if (user == null || !qrStates.containsKey(params.get("param"))) {
                answer = fail(-138, "二维码已失效");
            } else {
                qrStates.put(params.get("param"), "confirmed:" + user.userId);
                answer = ok("授权成功", "{}");
            }
        } else if (path.endsWith("/app/config") || path.endsWith("/android/config")) {
            answer = ok("成功", "{}");
        } else {
            answer = fail(404, "unknown " + path);
        }
        send(exchange, answer);
    }

    private String passwordLogin(Map<String, String> params) {
        String password = RsaStandIn.decrypt(params.get("password"));
        Account account = accounts.get(String.valueOf(params.get("username")));
        if (account == null) {
            for (Account a : accounts.values()) {
                if (a.userName.equals(params.get("username"))) {
                    account = a;
                }
            }
        }
        if (account == null) {
            return fail(1, "账号不存在");
        }
        if (password == null || !password.equals(account.password)) {
            return fail(1, "密码错误，请重新输入");
        }
        return login(account, "登录成功");
    }

    private String getCode(Map<String, String> params) {
        String phone = params.get("mobile");
        if (phone == null || !phone.matches("1[0-9]{10}")) {
            return fail(1, "手机号格式不正确");
        }
        if ("1".equals(params.get("codetype")) && accounts.containsKey(phone)) {
            return fail(514, "该手机号已注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        String token = UUID.randomUUID().toString().replace("-", "");
        codes.put(phone, new String[]{code, token});
        return ok("验证码已发送", "{\"tokencode\":\"" + token + "\",\"smscodelength\":6,\"countdowntime\":10,\"smscodetype\":0}");
    }

    private String checkCode(Map<String, String> params) {
        String[] code = codes.get(String.valueOf(params.get("mobile")));
        if (code == null || !code[1].equals(params.get("tokencode"))) {
            return "请重新获取验证码";
        }
        if (!code[0].equals(params.get("mobilecode"))) {
            return "验证码错误，请重新输入";
        }
        return null;
    }

    private String codeLogin(Map<String, String> params) {
        String error = checkCode(params);
        if (error != null) {
            return fail(1, error);
        }
        codes.remove(params.get("mobile"));
        return login(accountFor(params.get("mobile")), "登录成功");
    }

    private String register(Map<String, String> params) {
        String error = checkCode(params);
        if (error != null) {
            return fail(1, error);
        }
        String phone = params.get("mobile");
        if (accounts.containsKey(phone)) {
            return fail(514, "该手机号已注册");
        }
        String password = RsaStandIn.decrypt(params.get("password"));
        if (password == null || password.length() < 6) {
            return fail(1, "密码格式不正确");
        }
        codes.remove(phone);
        Account account = accountFor(phone);
        account.password = password;
        String name = params.get("username");
        if (name != null && !name.isEmpty()) {
            account.userName = name;
        }
        return login(account, "注册成功");
    }

    private String deleteAccount(Account user) {
        accounts.values().remove(user);
        tokens.values().removeIf(id -> id.equals(user.userId));
        return ok("注销成功", "{\"userid\":\"" + user.userId + "\"}");
    }

    private String fingerOpen(Map<String, String> params) {
        String userId = challenges.remove(String.valueOf(params.get("challengetoken")));
        Account account = byUserId(userId);
        if (account == null || RsaStandIn.decrypt(params.get("signature")) == null) {
            return fail(1, "开启失败");
        }
        account.biometricToken = UUID.randomUUID().toString();
        return ok("开启成功", "{\"userid\":\"" + account.userId + "\",\"token\":\"" + account.biometricToken
                + "\",\"mobile\":\"" + account.phone + "\",\"username\":\"" + account.userName + "\"}");
    }

    private String fingerVerify(Map<String, String> params) {
        String userId = challenges.remove(String.valueOf(params.get("challengetoken")));
        Account account = byUserId(userId);
        if (account == null || account.biometricToken == null || !account.biometricToken.equals(params.get("biometrictoken"))
                || RsaStandIn.decrypt(params.get("signature")) == null) {
            return fail(2562, "生物识别验证失败");
        }
        String ticket = UUID.randomUUID().toString();
        directTickets.put(ticket, account.userId);
        return ok("验证成功", "{\"userid\":\"" + account.userId + "\",\"directurl\":\"" + url() + "demo/finger/android/login?ticket=" + ticket + "\"}");
    }

    private String challenge(String userId) {
        String token = UUID.randomUUID().toString();
        challenges.put(token, userId);
        return token;
    }

    private Account accountFor(String phone) {
        Account account = accounts.get(phone);
        if (account == null) {
            account = new Account(String.valueOf(nextUserId++), phone, "user" + phone.substring(Math.max(0, phone.length() - 4)), null);
            accounts.put(phone, account);
        }
        return account;
    }

    private Account byUserId(String userId) {
        if (userId == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    private String login(Account account, String msg) {
        String ppu = "PPU." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(ppu, account.userId);
        return ok(msg, "{\"userid\":\"" + account.userId + "\",\"ppu\":\"" + ppu + "\",\"mobile\":\"" + account.phone
                + "\",\"username\":\"" + account.userName + "\",\"ticket\":[{\"name\":\"PPU\",\"value\":\"" + ppu + "\"}]}");
    }

    private String userInfo(Account user) {
        return "{\"userid\":\"" + user.userId + "\",\"username\":\"" + user.userName + "\",\"nickname\":\"" + user.userName
                + "\",\"mobile\":\"" + user.phone + "\",\"realmobile\":\"" + user.phone + "\",\"verifiedmobile\":true,\"sex\":0}";
    }

    private String ppuOf(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PPU")) {
                return kv[1];
            }
        }
        return null;
    }

    private Account userOf(HttpExchange exchange) {
        String ppu = ppuOf(exchange);
        return ppu == null ? null : byUserId(tokens.get(ppu));
    }

    private static String ok(String msg, String data) {
        return "{\"code\":0,\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    private static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendHtml(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
