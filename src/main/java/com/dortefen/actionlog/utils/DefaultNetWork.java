/*
 * Sends HTTP requests, file downloads and multipart uploads over HttpURLConnection. Each async
 * method wraps its synchronous twin in Observable.fromCallable on the io scheduler, so nothing
 * runs until subscription and the blocking work leaves the caller's thread. The sync methods share
 * three helpers: open sets timeouts and headers, request places form parameters in the query or
 * the body, and readBody turns a 200 response into text. uploadFileSync reads the file into memory
 * and hands the bytes to uploadBytesSync, so both uploads build the same multipart body.
 */
package com.dortefen.actionlog.utils;

import com.dortefen.wubacomponentapi.net.INetWork;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * 未设置 INetWork 时的默认网络实现（HttpURLConnection）。同步方法失败时返回 ""（文件下载返回 null），
 * 与业务线实现的约定一致。
 */
class DefaultNetWork implements INetWork {

    /**
     * open applies this to both the connect and the read timeout, in milliseconds, so a stalled
     * request can block for up to 15 seconds in each phase.
     */
    private static final int TIMEOUT = 15000;

    @Override
    public Observable<String> httpAsync(final String url, final Method method,
            final Map<String, String> header, final Map<String, String> postParams) {
        // httpSync catches its own exceptions, so subscribers receive a failed request as an
        // emitted empty string, not as onError.
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return httpSync(url, method, header, postParams);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public String httpSync(String url, Method method, Map<String, String> header,
            Map<String, String> postParams) {
        HttpURLConnection conn = null;
        try {
            conn = request(url, method, header, postParams);
            // readBody also returns "" for any non-200 status, so callers get the same empty
            // result for an HTTP error as for a thrown exception.
            return readBody(conn);
        } catch (Exception e) {
            LogPrinter.error("DefaultNetWork", "httpSync " + url, e);
            return "";
        } finally {
            // conn stays null if request threw before returning, and then there is nothing to
            // disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Opens url with the form parameters in the query (GET) or the body (POST). */
    private HttpURLConnection request(String url, Method method, Map<String, String> header,
            Map<String, String> postParams) throws IOException {
        // One encoded string serves as the query for non-POST calls and as the POST body, e.g.
        // {a=1, b=x y} becomes "a=1&b=x+y" in map iteration order.
        String query = formEncode(postParams);
        boolean post = method == Method.POST;
        String realUrl = url;
        // Any method other than POST takes this path and keeps the connection's default GET; an
        // existing "?" switches the joiner to "&", so "/p?x=1" plus "a=1" becomes "/p?x=1&a=1",
        // and empty parameters leave the URL as given.
        if (!post && query.length() > 0) {
            realUrl = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = open(realUrl, header);
        if (post) {
            conn.setRequestMethod("POST");
            // setDoOutput has to come before getOutputStream, and the body stream is closed here
            // so the caller can read the response code next.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(query.getBytes("UTF-8"));
            os.close();
        }
        return conn;
    }

    @Override
    public Observable<File> downFileAsync(final String downloadUrl, final Method method,
            final String savePath, final Map<String, String> header,
            final Map<String, String> postParams) {
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() {
                return downFileSync(downloadUrl, method, savePath, header, postParams);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public File downFileSync(String downloadUrl, Method method, String savePath,
            Map<String, String> header, Map<String, String> postParams) {
        HttpURLConnection conn = null;
        try {
            conn = request(downloadUrl, method, header, postParams);
            // Only status 200 is saved; any other status returns null before savePath is opened,
            // so an existing file there is left untouched.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File file = new File(savePath);
            InputStream in = conn.getInputStream();
            // FileOutputStream creates or truncates savePath and throws if its parent directory is
            // missing, which lands in the catch and returns null.
            FileOutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (Exception e) {
            LogPrinter.error("DefaultNetWork", "downFileSync " + downloadUrl, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public Observable<String> uploadFileAsync(final String uploadUrl,
            final Map<String, String> header, final Map<String, String> postParams,
            final String formName, final String fileName, final File file) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return uploadFileSync(uploadUrl, header, postParams, formName, fileName, file);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public String uploadFileSync(String uploadUrl, Map<String, String> header,
            Map<String, String> postParams, String formName, String fileName, File file) {
        try {
            // The whole file is read into a byte array before any connection is opened; a missing
            // or unreadable file returns "" here, while request failures are handled inside
            // uploadBytesSync.
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            return uploadBytesSync(uploadUrl, header, postParams, formName, fileName,
                    bytes.toByteArray());
        } catch (IOException e) {
            LogPrinter.error("DefaultNetWork", "uploadFileSync " + uploadUrl, e);
            return "";
        }
    }

    @Override
    public Observable<String> uploadBytesAsync(final String uploadUrl,
            final Map<String, String> header, final Map<String, String> postParams,
            final String formName, final String fileName, final byte[] bytes) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return uploadBytesSync(uploadUrl, header, postParams, formName, fileName, bytes);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * multipart/form-data：postParams 为普通表单字段，bytes 以 formName 为字段名、fileName 为文件名上传
     */
    @Override
    public String uploadBytesSync(String uploadUrl, Map<String, String> header,
            Map<String, String> postParams, String formName, String fileName, byte[] bytes) {
        // The boundary differs per call through the current milliseconds; each part opens with
        // "--" plus the boundary, and the body ends with the boundary followed by "--".
        String boundary = "----actionlog" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = open(uploadUrl, header);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Each form field becomes its own part, with a null value sent as empty text; null
            // postParams sends the file part alone.
            if (postParams != null) {
                for (Map.Entry<String, String> entry : postParams.entrySet()) {
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                            + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n").getBytes("UTF-8"));
                }
            }
            // Only the last path segment goes into filename, so "logs/a.zip" is sent as "a.zip"; a
            // null fileName sends an empty filename.
            String name = fileName == null ? "" : new File(fileName).getName();
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + formName + "\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // A null bytes array still sends the file part, with no content.
            if (bytes != null) {
                out.write(bytes);
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.flush();
            out.close();
            return readBody(conn);
        } catch (Exception e) {
            LogPrinter.error("DefaultNetWork", "uploadBytesSync " + uploadUrl, e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Header entries whose key or value is null are skipped, and caching is turned off for the
     * connection.
     */
    private static HttpURLConnection open(String url, Map<String, String> header) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // Other 2xx codes such as 204 also return "" without reading the body.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        // Decoded as UTF-8 regardless of any charset the response declares.
        return out.toString("UTF-8");
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and joined with "&"; a null value encodes as
     * "key=", and a null or empty map gives "".
     */
    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Copies through an 8 KB buffer until read returns -1 and closes neither stream; callers close
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
