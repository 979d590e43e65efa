// Stand-in for the React Native servers the rn part calls, on 127.0.0.1:
//  - the bundle-update server (RNUpdateBean.Request: /api/base/hotupdate/rnresource and
//    /getresource): answers {"ver","url"} for the bundles published here; the url names a zip
//    /bundles/<md5 of the zip>.zip (the app checks the name against the content) holding
//    index.android.bundle (and manifest.json when given); ver 0 when the client has the latest;
//  - the BeiDou error collector (/collect/rn), which keeps what it gets;
//  - the RN packager of debug mode (/index.bundle?platform=android...), serving the dev bundle;
//  - business data that bundles prefetch (/prefetch/...): {"path", "query", "method"}.
// Bundles are in the stand-in JS runtime's line language (see
// stubs/java/com/facebook/react/bridge/CatalystInstanceImpl). start() publishes bundle "900" and a
// dev bundle, and returns the base URL; the app reads it from the system properties
// jiuyetong.rn.hotupdate, jiuyetong.rn.collect and jiuyetong.rn.packager.
package stubs.rn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RNBundleServer {

    public static final String[] PROPERTIES = {"jiuyetong.rn.hotupdate", "jiuyetong.rn.collect", "jiuyetong.rn.packager"};

    private static final class Published {
        final int ver;
        final String md5;

        Published(int ver, String md5) {
            this.ver = ver;
            this.md5 = md5;
        }
    }

    private static HttpServer server;
    public static String url;
    private static final Map<String, Published> bundles = new HashMap<>();
    private static final Map<String, byte[]> zips = new HashMap<>();
    private static String devBundle;
    /** The update checks, downloads and packager loads, as "METHOD path?query". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** What the collector got: the decoded "content" of each report. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on a free port of 127.0.0.1 (once) and returns the base URL. */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return url;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", RNBundleServer::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        publish("900", 1, "// bundle 900: the demo page\n"
                + "register 900 就业通 RN 页面 · bundle 900 v${__WB_MAIN_BUNDLE_VER__}\n"
                + "view 900 WBErrorView\n", null);
        setDevBundle("// dev bundle from the packager\nregister Wuba 调试页面 (packager)\n");
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            url = null;
        }
    }

    /** Makes version ver of a bundle available: its zip holds the source (and manifest.json if given). */
    public static synchronized void publish(String bundleId, int ver, String source, String manifestJson) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("index.android.bundle"));
                zip.write(source.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                if (manifestJson != null) {
                    zip.putNextEntry(new ZipEntry("manifest.json"));
                    zip.write(manifestJson.getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            byte[] zipBytes = bytes.toByteArray();
            String md5 = md5(zipBytes);
            zips.put(md5, zipBytes);
            bundles.put(bundleId, new Published(ver, md5));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the published zip of the bundle with a byte changed, so it no longer matches its name (the MD5). */
    public static synchronized void tamper(String bundleId) {
        byte[] zip = zips.get(bundles.get(bundleId).md5).clone();
        zip[zip.length - 1] ^= 1;
        zips.put(bundles.get(bundleId).md5, zip);
    }

    /** Sets what the packager serves for any *.bundle request. */
    public static synchronized void setDevBundle(String source) {
        devBundle = source;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        synchronized (RNBundleServer.class) {
            if (path.startsWith("/api/base/hotupdate/")) {
                Map<String, String> params = params(query);
                Published published = bundles.get(params.get("bundleid"));
                String json;
                if (published == null || String.valueOf(published.ver).equals(params.get("ver"))) {
                    json = "{\"ver\":0,\"url\":\"\"}";
                } else {
                    json = "{\"ver\":" + published.ver + ",\"url\":\"" + url + "/bundles/" + published.md5 + ".zip\"}";
                }
                body = json.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/bundles/") && path.endsWith(".zip")) {
                body = zips.get(path.substring("/bundles/".length(), path.length() - 4));
                type = "application/zip";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else if (path.equals("/collect/rn")) {
                String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String content = params(form).get("content");
                if (content == null) {
                    content = params(query).get("content");
                }
                reports.add(content);
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/prefetch/")) {
                body = ("{\"path\":\"" + path + "\",\"query\":\"" + (query == null ? "" : query)
                        + "\",\"method\":\"" + exchange.getRequestMethod() + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".bundle") && devBundle != null) {
                body = devBundle.getBytes(StandardCharsets.UTF_8);
                type = "application/javascript; charset=utf-8";
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
