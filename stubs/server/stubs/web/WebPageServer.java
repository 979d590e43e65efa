// Stand-in for the web server of the app's main page (HomeNavigation's fixed address): serves a
// small main page and a second page on 127.0.0.1, each calling the app through the JS bridge
// (window.JSBridge from assets/MSJSBridge.js). The app reads its address from the system property
// jiuyetong.mainPage.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WebPageServer {

    /** The system property HomeNavigation reads the main page's address from. */
    public static final String PROPERTY = "jiuyetong.mainPage";

    private static HttpServer server;
    public static String url;

    /** Starts on a free port of 127.0.0.1 and returns the main page's address. */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return url;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", WebPageServer::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            url = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (path.equals("/") || path.equals("/localitywork")) {
            body = page("就业通", "<h3>本地工作</h3>"
                    + "<button onclick=\"JSBridge.call('web','openWeb',{url:location.origin+'/second',title:'详情'})\">打开详情</button>"
                    + "<button onclick=\"JSBridge.call('storage','getValue',{key:'city'},show)\">读取城市</button>"
                    + "<button onclick=\"JSBridge.call('location','getAuthorityState',{},show)\">定位状态</button>"
                    + "<p id='out'></p>");
        } else if (path.equals("/second")) {
            body = page("详情", "<h3>详情</h3>"
                    + "<button onclick=\"JSBridge.call('app','hideBackButton',{hide:true},show)\">隐藏返回</button>"
                    + "<button onclick=\"JSBridge.call('web','close',{})\">关闭</button>"
                    + "<p id='out'></p>");
        } else {
            status = 404;
            body = page("404", "<p>not found</p>");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>" + title + "</title>"
                + "<script>function show(status,data){document.getElementById('out').textContent=status+' '+JSON.stringify(data);}</script>"
                + "</head><body>" + content + "</body></html>";
    }
}
