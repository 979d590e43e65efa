/*
 * Sends a single GET or POST over HttpURLConnection and returns the status and body in an
 * HttpResult. For a POST, the body is first encrypted with the shared session key from CryptoKeys,
 * whose RSA-wrapped form goes in the wmda-sign header, and then optionally gzip-compressed. Every
 * request carries the app key from ConfigManager as Authorization. Failures are logged rather than
 * thrown, and they show up only as statusCode 1 with null data.
 */
package com.dortefen.wmda.net;

import android.text.TextUtils;

import com.dortefen.wmda.config.ConfigManager;
import com.dortefen.wmda.util.DeviceInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class HttpClient {

    public static class HttpResult {
        /**
         * 0 means an HTTP 200 response was read in full; 1 covers any other status and any
         * exception.
         */
        public int statusCode = 0;
        public byte[] data;
    }

    public static HttpResult post(String url, byte[] data, boolean canUseGzipEncoding) {
        return doConnect(url, data, true, canUseGzipEncoding);
    }

    public static HttpResult get(String url, boolean canUseGzipEncoding) {
        return doConnect(url, null, false, canUseGzipEncoding);
    }

    private static HttpResult doConnect(String url, byte[] data, boolean isPost, boolean canUseGzipEncoding) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        OutputStream os = null;
        InputStream inputStream = null;

        // This is fetched before the try, so the key is created or reused whether or not the
        // connection opens. A null holder means the body goes unencrypted and without wmda-sign.
        CryptoKeys.WrappedKey wrappedKey = CryptoKeys.getKeyHolder();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String method = "POST";
            if (!isPost) {
                method = "GET";
            }
            connection.setRequestMethod(method);

            if(canUseGzipEncoding){
                // The header is set whenever gzip is allowed, even for a GET, where no body is
                // compressed.
                connection.setRequestProperty("Content-Encoding", "gzip");

            }
            connection.setRequestProperty("Authorization", ConfigManager.getInstance().getAppKey());

            if (isPost && wrappedKey != null) {
                connection.setRequestProperty("wmda-sign", wrappedKey.wrappedKey);
            }
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            if (isPost) {
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                dos = new DataOutputStream(os);
                // Encryption comes before compression, so the receiver must gunzip first and then
                // decrypt with the key it unwraps from wmda-sign.
                if(wrappedKey != null)
                    data = CryptoKeys.encryptAes(data, wrappedKey.secretKey);

                if(canUseGzipEncoding){
                    data = gzipCompress(data);
                }

                // If encryption or compression returned null, this write throws, and the catch
                // reports the request as failed.
                dos.write(data);
                dos.flush();
            }

            int statusCode = connection.getResponseCode();
            // Only 200 counts as success. Any other code, including other 2xx codes, gives
            // statusCode 1 and no data.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorMsg = connection.getResponseMessage();
                result.statusCode = 1;
                if (!TextUtils.isEmpty(errorMsg)) {
                    result.data = null;
                } else {
                    result.data = null;
                }
            } else {
                inputStream = connection.getInputStream();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int ch;
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until end of stream, collecting the whole body in
                // memory.
                while ((ch = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    stream.write(buffer, 0, ch);
                }
                byte[] bArray = stream.toByteArray();
                result.statusCode = 0;

                result.data = bArray;
            }
        } catch (Exception e) {
            DeviceInfoUtil.log("HttpManager", "doConnect:" + e.toString());
            result.statusCode = 1;
            result.data = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            if (isPost && dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    DeviceInfoUtil.log("HttpManager", e.toString());
                }
            }
        }
        return result;
    }

    public static byte[] gzipCompress(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] compressBytes;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(data);
            // close writes the gzip trailer, so toByteArray must follow it to get a complete
            // stream.
            gzipOutputStream.close();
            compressBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            compressBytes = null;
            DeviceInfoUtil.log("HttpManager", "compressForGzip:" + e.toString());
        }
        return compressBytes;
    }

}
