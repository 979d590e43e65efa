package stubs.pay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for the pay center that the payment SDK com.telnetor.sdk calls (not the real service):
 * one HTTP server on 127.0.0.1 (free port) with the SDK's endpoints, all form POSTs, each answering
 * JSON encrypted the way the SDK's Des3 decrypts it (DESede/CBC, the key the SDK builds in
 * BaseActivity.initVector).
 * <ul>
 * <li>appservice/getinfo, gettransferaccount: account, balance, payment channels, transfer account</li>
 * <li>appservice/pay, appservice/recharge: a payment order for the channel asked (WeChat PayReq
 * fields, Alipay order fields, or a balance/transfer payment)</li>
 * <li>appservice/getorder: the order status: "success" once paid, with the amount that the order's
 * pay or recharge request gave, otherwise the error "订单处理中"</li>
 * <li>appservice/getrechargeinfo, getgiftinfo: the recharge account and the gift for an amount</li>
 * <li>appservice/getchannelinfo, entrust, queryentrust, pappay/contractorder,
 * pappay/contractrecharge: WeChat contract signing</li>
 * <li>appservice/sendStatisData: statistics, recorded</li>
 * </ul>
 * No order is paid and no contract signed unless a test calls setPaid(true). failNext makes the next
 * request to a path answer a server error code, answerNext any JSON, failHttp an HTTP error. Every request is recorded
 * (awaitRequest). Tests make their own with new PayServer().startServer(); the start command calls
 * the static start(). System property: jiuyetong.pay = url.
 */
public class PayServer {

    /** The request key that the SDK builds (BaseActivity.initVector) */
    static final String KEY = "paysdkorderdatapaycenter.example4889225";

    /** One request: its path (e.g. "appservice/pay"), its form fields and its PPU header */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;
        public final String ppu;

        Request(String path, Map<String, String> params, String ppu) {
            this.path = path;
            this.params = params;
            this.ppu = ppu;
        }

        public String get(String key) {
            return params.get(key);
        }
    }

    private static PayServer shared;

    /** For the start command: starts one server for the process (once) and returns its base URL */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new PayServer().startServer();
        }
        return shared.url;
    }

    private HttpServer server;
    public String url;

    // what the server answers; tests may change these before a page starts
    public volatile String wechatChannel = "117";
    public volatile String alipayChannel = "119";
    public volatile String transferChannel = "1000";
    public volatile String accountBalance = "20.00";
    public volatile String transferBalance = "500.00";

    private volatile boolean paid;
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Each order's amount (orderMoney of its pay or recharge request), by the id it was given */
    private final Map<String, String> amounts = new ConcurrentHashMap<>();
    private final Map<String, String[]> errors = new ConcurrentHashMap<>();
    private final Map<String, Integer> httpErrors = new ConcurrentHashMap<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final LinkedBlockingQueue<Request> pending = new LinkedBlockingQueue<>();

    public PayServer startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Sets the system property that points the SDK at this stand-in */
    public void applySystemProperties() {
        System.setProperty("jiuyetong.pay", url);
    }

    /** Whether orders count as paid and contracts as signed (default: not) */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The next request to path answers this server error (resCode/resultCode and resMsg) */
    public void failNext(String path, String code, String message) {
        errors.put(path, new String[]{code, message});
    }

    /** The next request to path answers this JSON (encrypted like every answer) */
    public void answerNext(String path, String json) {
        answers.put(path, json);
    }

    /** The next request to path answers this HTTP status */
    public void failHttp(String path, int status) {
        httpErrors.put(path, status);
    }

    /** All requests so far to path, oldest first */
    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The paths of all requests so far, oldest first (for failure messages) */
    public synchronized List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Request r : requests) {
            paths.add(r.path);
        }
        return paths;
    }

    /** Waits for the next request to path (skipping others); null when none came in time */
    public Request awaitRequest(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long left = end - System.currentTimeMillis();
            Request r = left > 0 ? pending.poll(left, TimeUnit.MILLISECONDS) : null;
            if (r == null || r.path.equals(path)) {
                return r;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> params = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        Request request = new Request(path, params, ex.getRequestHeaders().getFirst("PPU"));
        synchronized (this) {
            requests.add(request);
        }
        pending.add(request);
        Integer status = httpErrors.remove(path);
        if (status != null) {
            send(ex, status, "error");
            return;
        }
        try {
            JSONObject answer = answer(path, params);
            String[] error = errors.remove(path);
            if (error != null) {
                answer = new JSONObject();
                answer.put(path.startsWith("pappay/") ? "resultCode" : "resCode", error[0]);
                answer.put("returnCode", error[0]);
                answer.put("resMsg", error[1]);
                answer.put("sdkScene", params.get("sdkScene"));
            }
            String given = answers.remove(path);
            if (given != null) {
                answer = new JSONObject(given);
            }
            if (answer == null) {
                send(ex, 404, "not found");
                return;
            }
            send(ex, 200, encrypt(answer.toString()));
        } catch (JSONException | GeneralSecurityException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "appservice/getinfo":
                return ok().put("accountName", "推广币").put("accountBalance", accountBalance)
                        .put("accountUnit", "¥").put("accountNotice", "推广币可用于支付本平台的订单")
                        .put("accountInfo", new JSONArray()
                                .put(new JSONObject().put("accountName", "充值推广币").put("freeMoney", "15.00"))
                                .put(new JSONObject().put("accountName", "赠送推广币").put("freeMoney", "5.00")))
                        .put("merInfo", new JSONObject())
                        .put("channelInfo", channels(true));
            case "appservice/gettransferaccount":
                return ok().put("transferInfo", new JSONObject().put("accountType", "1")
                        .put("accountName", "平台回款").put("freeMoney", transferBalance));
            case "appservice/pay":
            case "appservice/recharge":
                return payment(p.get("sdkChannelId"), p.get("orderMoney"));
            case "appservice/getorder":
                if (!paid) {
                    return new JSONObject().put("resCode", "1").put("resMsg", "订单处理中，请稍后查询")
                            .put("sdkScene", p.get("sdkScene"));
                }
                return ok().put("sdkScene", p.get("sdkScene"))
                        .put("orderInfo", new JSONObject().put("payId", p.get("payId")).put("status", "success")
                                .put("orderMoney", amounts.getOrDefault(String.valueOf(p.get("payId")), p.get("orderMoney")))
                                .put("finishTime", String.valueOf(System.currentTimeMillis())))
                        .put("accountInfo", new JSONObject().put("accountName", "推广币")
                                .put("accountUnitCNY", "元").put("remainMoney", accountBalance))
                        .put("contractInfo", new JSONObject().put("contractCode", p.get("contractCode"))
                                .put("contractState", "1"));
            case "appservice/getrechargeinfo":
                return ok().put("accountInfo", new JSONObject().put("accountName", "推广币")
                                .put("inputTitle", "金额").put("inputMsg", "请输入充值金额")
                                .put("giftMsg", "赠送推广币").put("accountUnitCNY", "元").put("remainMoney", accountBalance))
                        .put("channelInfo", channels(false));
            case "appservice/getgiftinfo":
                double money = parse(p.get("orderMoney"));
                return ok().put("giftMoney", String.format(java.util.Locale.US, "%.2f", money / 10));
            case "appservice/getchannelinfo":
                return ok().put("channelInfo", new JSONObject().put("entrustWechart", wechatChannel));
            case "entrust":
                return ok().put("entrustParam", "appid=wx00000000pay&mch_id=1900000001&plan_id=" + p.get("planId")
                        + "&contract_code=" + p.get("contractCode") + "&request_serial=" + ids.incrementAndGet()
                        + "&contract_display_account=" + p.get("accountName") + "&notify_url=" + url + "notify"
                        + "&version=1.0&timestamp=" + System.currentTimeMillis() / 1000 + "&sign=stand-in");
            case "queryentrust":
                return ok().put("contractInfo", new JSONObject().put("planId", p.get("planId"))
                        .put("contractId", "C" + ids.incrementAndGet()).put("contractCode", p.get("contractCode"))
                        .put("contractState", paid ? "1" : "0"));
            case "pappay/contractorder":
                return new JSONObject().put("resultCode", "0").put("returnCode", "0")
                        .put("payInfo", new JSONObject().put("payId", order("P", p.get("orderMoney"))))
                        .put("appInfo", weChatPayReq());
            case "pappay/contractrecharge":
                return new JSONObject().put("resultCode", "0").put("returnCode", "0")
                        .put("rechargeInfo", new JSONObject().put("rechargeId", order("R", p.get("orderMoney"))))
                        .put("appInfo", weChatPayReq());
            case "appservice/sendStatisData":
                return ok();
            default:
                return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("resCode", "0");
    }

    private JSONObject channels(boolean withTransfer) throws JSONException {
        JSONObject channels = new JSONObject().put("wechat", wechatChannel).put("alipay", alipayChannel);
        if (withTransfer) {
            channels.put("transfer", transferChannel);
        }
        return channels;
    }

    /** A new order id (prefix and number) that keeps the order's amount */
    private String order(String prefix, String orderMoney) {
        String id = prefix + ids.incrementAndGet();
        if (orderMoney != null) {
            amounts.put(id, orderMoney);
        }
        return id;
    }

    /** A payment order for the channel: WeChat PayReq fields, Alipay order fields, or just the pay id */
    private JSONObject payment(String channel, String orderMoney) throws JSONException {
        JSONObject payInfo = new JSONObject().put("payId", order("P", orderMoney));
        JSONObject answer = ok().put("payInfo", payInfo);
        if (channel != null && channel.equals(wechatChannel)) {
            answer.put("rechargeInfo", weChatPayReq());
        } else if (channel != null && channel.equals(alipayChannel)) {
            answer.put("rechargeInfo", new JSONObject().put("_input_charset", "utf-8").put("body", "order")
                    .put("it_b_pay", "30m").put("notify_url", url + "notify").put("out_trade_no", payInfo.get("payId"))
                    .put("partner", "2088000000000000").put("payment_type", "1").put("seller_id", "pay@stand-in")
                    .put("service", "mobile.securitypay.pay").put("subject", "order").put("total_fee", "0.01")
                    .put("sign", "stand-in").put("sign_type", "RSA"));
        }
        return answer;
    }

    private JSONObject weChatPayReq() throws JSONException {
        return new JSONObject().put("appid", "wx00000000pay").put("partnerid", "1900000001")
                .put("prepayid", "wx" + ids.incrementAndGet()).put("noncestr", "n" + ids.get())
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("package", "Sign=WXPay").put("sign", "stand-in");
    }

    // ---- the SDK's Des3 ----

    public static String encrypt(String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(new DESedeKeySpec(key)),
                new IvParameterSpec(Arrays.copyOfRange(key, key.length - 8, key.length)));
        return cipher;
    }

    // ---- helpers ----

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
