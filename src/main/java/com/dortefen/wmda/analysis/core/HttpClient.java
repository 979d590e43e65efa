/*
 * Sends one POST of a byte payload and returns the raw reply body. The payload is AES-encrypted
 * with the session key from KeyManager and, when asked, gzip-compressed after encryption. The
 * RSA-wrapped key and the appKey travel in headers. A missing session key, a failed encryption, a
 * non-200 status or any exception all yield code 1 with a null body.
 */
package com.dortefen.wmda.analysis.core;

import com.dortefen.wmda.analysis.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * 上报请求：请求体先用会话 AES 密钥加密（KeyManager），需要时再 gzip；RSA 加密后的会话密钥放在
 * wmda-sign 头里，appKey 放在 Authorization 头里。应答体为未加密的 protobuf 消息。
 */
final class HttpClient {

    /**
     * Starts as a failure, so every early return in post reports failure without setting fields.
     */
    static final class HttpResponse {
        /** 0 成功，1 失败 */
        int code = 1;
        byte[] body;
    }

    private HttpClient() {
    }

    static HttpResponse post(String url, String appKey, byte[] data, boolean gzip) {
        HttpResponse result = new HttpResponse();
        KeyManager.SessionKey sessionKey = KeyManager.getSessionKey();
        // Without a session key there is no value for the wmda-sign header, so nothing is sent.
        if (sessionKey == null) {
            Logger.error("[NetWork] no session key");
            return result;
        }
        HttpURLConnection connection = null;
        try {
            byte[] body = KeyManager.aesEncrypt(data, sessionKey.secretKey);
            if (body == null) {
                return result;
            }
            if (gzip) {
                // Compression comes after encryption, so the server has to gunzip before it
                // decrypts; the Content-Encoding header set below marks this.
                body = gzip(body);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Ten-second limits for connecting and for each read; a timeout throws and ends up in
            // the catch as a failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Authorization", appKey);
            connection.setRequestProperty("wmda-sign", sessionKey.encryptedKey);
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            // Only 200 counts as success; any other status, other 2xx codes included, returns
            // failure without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("[NetWork] http status " + connection.getResponseCode());
                return result;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies the reply in 4 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            result.code = 0;
            result.body = out.toByteArray();
        } catch (Exception e) {
            Logger.error("[NetWork] post " + e);
            // Resets both fields so the caller never sees a partial result after an exception.
            result.code = 1;
            result.body = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    private static byte[] gzip(byte[] data) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close writes the gzip trailer, so the buffer has to be read after it, not before.
        gzip.close();
        return out.toByteArray();
    }
}
