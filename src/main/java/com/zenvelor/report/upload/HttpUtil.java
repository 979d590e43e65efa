/*
 * Sends a JSON payload by HTTP POST and reports success only when the server answers with status
 * 200 and a JSON body whose code field is 0. Before each request it sets the process-wide default
 * HTTPS socket factory to a TLS context. That context's trust manager logs each certificate check
 * and leaves the verdict to the platform's default X509 trust manager. The result comes back as a
 * Response that holds a success flag and the raw reply text.
 */
package com.zenvelor.report.upload;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpUtil {

    /**
     * Never throws: any failure, from a malformed URL to a non-JSON reply, is caught, printed and
     * reported as success false. The connection is disconnected in finally.
     */
    public static Response post(String url, String payload) {
        Response response = new Response();
        HttpURLConnection urlConnection = null;
        try {
            // The default factory is replaced on every call. It applies to every
            // HttpsURLConnection created afterwards in the process, not only to this one.
            installTrustManager();
            URL realUrl = new URL(url);
            urlConnection = (HttpURLConnection)realUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);

            OutputStreamWriter out = new OutputStreamWriter(
                    urlConnection.getOutputStream(), "UTF-8");
            out.write(payload);
            out.flush();
            out.close();

            int code = urlConnection.getResponseCode();
            String response_str = "";
            // For error statuses such as 404 or 500, getInputStream throws, so the catch runs and
            // body stays null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
            String str = null;
            // Each line gets a newline appended, so a single-line reply is stored with one
            // trailing newline.
            while ((str = reader.readLine()) != null) {
                response_str += str + "\n";
            }
            reader.close();
            response.body = response_str;
            // body is set before parsing, so a reply that is not JSON, or has no integer code,
            // still leaves its text in body while success is false. For example, status 200 with
            // code 0 succeeds, and status 200 with code 3 fails.
            JSONObject jsonObject  = new JSONObject(response_str);
            int ret = jsonObject.getInt("code");
            if (code == HttpURLConnection.HTTP_OK && ret == 0) {
                response.success = true;
            } else {
                response.success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.success = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * If the context cannot be built, including when the constructor finds no platform trust
     * manager, the error is only printed and the earlier default factory stays in place.
     */
    private static void installTrustManager() {
        try {
            TrustManager[] trustManagers = new TrustManager[]{new LoggingTrustManager()};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logs each check and leaves the decision to the platform's default trust manager
    public static class LoggingTrustManager implements X509TrustManager {
        private final X509TrustManager platformTrustManager;

        /**
         * Passing a null KeyStore makes the factory use the system's default trusted certificates.
         * The first X509TrustManager it returns is kept.
         */
        public LoggingTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            if (found == null) {
                throw new GeneralSecurityException("No default X509TrustManager");
            }
            platformTrustManager = found;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            Log.i("skyapp", "checkClientTrusted");
            platformTrustManager.checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            Log.i("skyapp", "checkServerTrusted");
            // A rejected chain surfaces as the CertificateException thrown by the platform
            // manager, which fails the handshake and so the post.
            platformTrustManager.checkServerTrusted(certs, authType);
        }
    }

    /**
     * Result of post: success starts false, and body stays null until the reply text has been
     * read.
     */
    public static class Response {
        public boolean success = false;
        public String body;

        @Override
        public String toString() {
            return "Response{" +
                    "success=" + success +
                    ", body='" + body + '\'' +
                    '}';
        }
    }
}
