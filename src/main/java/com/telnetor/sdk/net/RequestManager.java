/*
 * Runs blocking HTTP calls through one shared OkHttp client and hands the outcome to an
 * IRequestCallBack. Each execute method builds a Call from the Request, records it in tasks under
 * the request id, runs it on the calling thread, then goes through reportSuccess or reportFail.
 * Those two remove the id from tasks and call back only if the id was still there, so cancel,
 * which also removes the id, silences any later result. getClient lazily builds the TLS socket
 * factory and the client, and a non-null ClientConfig replaces the shared client.
 */
package com.telnetor.sdk.net;

import android.text.TextUtils;

import com.telnetor.sdk.net.callback.IRequestCallBack;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class RequestManager {
    /**
     * Published with double-checked locking in getInstance; volatile keeps another thread from
     * seeing a partly built instance.
     */
    private static volatile RequestManager mInstance;
    private SSLSocketFactory sslSocketFactory;
    /**
     * Running calls keyed by request id, guarded by synchronizing on the map itself; an id's
     * presence here is what allows its result to be reported.
     */
    private HashMap<Object, Call> tasks = new HashMap<Object, Call>();
    /**
     * Shared client; after any call with a non-null ClientConfig it keeps that config's timeouts
     * for later calls made with a null config.
     */
    private OkHttpClient mClient;

    private RequestManager() {

    }

    public static RequestManager getInstance() {
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null) {
                    mInstance = new RequestManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Built once per instance from the platform's default trust store and given both to the
     * SSLContext and to OkHttp, so they check certificates the same way.
     */
    private final X509TrustManager trustManager = defaultTrustManager();

    /**
     * 使用系统默认的证书校验
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            // Returns the first X509TrustManager offered; if there is none, control falls through
            // to the IllegalStateException.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }


    /**
     * Synchronized so the lazy setup of sslSocketFactory and mClient runs once under concurrent
     * requests. With a null config it returns the shared client unchanged; otherwise it derives a
     * client via newBuilder, which keeps the same connection pool and dispatcher, sets the three
     * timeouts in seconds and stores it back as mClient.
     */
    private synchronized OkHttpClient getClient(ClientConfig config) {
        if (sslSocketFactory == null) {
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, new X509TrustManager[]{trustManager}, null);
                sslSocketFactory = sc.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        if (mClient == null) {
            OkHttpClient.Builder initBuilder = new OkHttpClient.Builder();
            // Defaults are 10 s for read and write and 5 s for connect.
            initBuilder.readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(5, TimeUnit.SECONDS);
            initBuilder.sslSocketFactory(sslSocketFactory, trustManager);
            mClient = initBuilder.build();
        }
        if (config == null) {
            return mClient;
        } else {
            OkHttpClient.Builder builder = mClient.newBuilder();
            builder.connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS);
            builder.writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS);
            builder.readTimeout(config.getReadTimeout(), TimeUnit.SECONDS);
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            mClient = builder.build();
            return mClient;
        }
    }


    /**
     * 请求 返回的数据格式是string
     *
     * @param request 请求参数
     * @param config  请求配置
     * @param back    请求的回调结果
     */
    public void executeForResponseString(Request request, ClientConfig config,
                                         IRequestCallBack back) {
        // Declared outside the try so the catch blocks can pass them to reportFail.
        Object tag = null;
        String requestId = "";
        try {
            tag = request.getTag();
            requestId = request.getId();
            // The call is registered before the blocking execute, so a cancel from another thread
            // can find and stop it while it runs.
            Call call = getClient(config).newCall(request.getCall());
            synchronized (tasks) {
                tasks.put(requestId, call);
            }
            Response response = call.execute();
            if (response.isSuccessful()) {
                // string() reads the whole body into memory and closes it, so nothing is left open
                // for the callback.
                reportSuccess(tag, back, requestId, response.body().string(), null);
            } else {
                // For a non-2xx status the body is closed and the code is sent as text, e.g. 404
                // becomes "404", with the status message.
                response.close();
                reportFail(tag, back, requestId, response.code() + "", response.message(), null);
            }
        } catch (UnknownHostException e) {
            // The IOException subclasses are caught first and mapped to fixed codes and messages;
            // anything else falls to the general case, which uses the exception's message or an
            // empty string. A ConnectTimeoutException reports the same code as a
            // SocketTimeoutException.
            reportFail(tag,back,requestId,"UnknownHostException","网络异常，请检查您的网络",null);
        } catch (SocketTimeoutException e) {
            reportFail(tag,back,requestId,"SocketTimeoutException","连接超时，请稍后重试",null);
        } catch (ConnectTimeoutException e) {
            reportFail(tag,back,requestId,"SocketTimeoutException","连接超时，请稍后重试",null);
        } catch (MalformedURLException e) {
            reportFail(tag,back,requestId,"MalformedURLException","网络异常，请检查您的网络",null);
        } catch (IOException e) {
            reportFail(tag, back, requestId, "IOException", TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage(), null);
        }
    }

    /**
     * 请求  返回的数据格式是inputStream
     *
     * @param request 请求参数
     * @param config  请求配置
     * @param back    请求的回调结果
     */
    public void executeForResponseInputStream(Request request, ClientConfig config,
                                              IRequestCallBack back) {
        Object tag = null;
        String requestId = "";
        try {
            tag = request.getTag();
            requestId = request.getId();
            // Same flow as executeForResponseString, but every IOException is reported with its
            // own message.
            Call call = getClient(config).newCall(request.getCall());
            synchronized (tasks) {
                tasks.put(requestId, call);
            }
            Response response = call.execute();
            if (response.isSuccessful()) {
                // On success the byte stream stays open and the callback must close it; if the
                // result is not reported, reportSuccess closes it.
                reportSuccess(tag, back, requestId, response.body().byteStream(), null);
            } else {
                response.close();
                reportFail(tag, back, requestId, response.code() + "", response.message(), null);
            }
        } catch (IOException e) {
            reportFail(tag, back, requestId, "IOException", TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage(), null);
        }
    }

    /**
     * 请求  返回的数据格式是reader
     *
     * @param request 请求参数
     * @param config  请求配置
     * @param back    请求的回调结果
     */
    public void executeForResponseReader(Request request, ClientConfig config,
                                         IRequestCallBack back) {
        Object tag = null;
        String requestId = "";
        try {
            tag = request.getTag();
            requestId = request.getId();
            Call call = getClient(config).newCall(request.getCall());
            synchronized (tasks) {
                tasks.put(requestId, call);
            }
            Response response = call.execute();
            if (response.isSuccessful()) {
                // charStream decodes with the charset from Content-Type, falling back to UTF-8,
                // and is left open for the callback like the byte stream.
                reportSuccess(tag, back, requestId, response.body().charStream(), null);
            } else {
                response.close();
                reportFail(tag, back, requestId, response.code() + "", response.message(), null);
            }
        } catch (IOException e) {
            reportFail(tag, back, requestId, "IOException", TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage(), null);
        }
    }

    /**
     * report is false when a non-null id is missing from tasks, as after cancel, or when back is
     * null; a null id always passes the registration test. Removal happens in the same locked
     * step, so each registration yields at most one callback.
     */
    private void reportFail(Object tag, IRequestCallBack back, String requestID, String errorCode,
                            String errorMsg, HashMap extra) {
        boolean report;
        synchronized (tasks) {
            report = !(requestID != null && tasks.get(requestID) == null) && back != null;
            tasks.remove(requestID);
        }
        if (report) {
            // Called outside the lock so a slow callback does not block cancel or other requests.
            back.onFail(requestID, errorCode, errorMsg, extra);
        }
    }

    /**
     * Same rule as reportFail. Example: cancel("a") removes "a" while execute finishes; the
     * success then finds no entry for "a", skips onSuccess and closes the stream or reader so its
     * connection is released.
     */
    private void reportSuccess(Object tag, IRequestCallBack back, String requestID, Object result,
                               HashMap extra) {
        boolean report;
        synchronized (tasks) {
            report = !(requestID != null && tasks.get(requestID) == null) && back != null;
            tasks.remove(requestID);
        }
        if (report) {
            back.onSuccess(requestID, result, extra);
        } else if (result instanceof Closeable) {
            try {
                ((Closeable) result).close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 取消 某个网络请求
     *
     * @param id 网络请求的唯一id
     */
    public void cancel(Object id) {
        // Cancelling makes a blocked execute throw an IOException; the id is removed before
        // reportFail can take the lock, so that failure stays silent.
        synchronized (tasks) {
            Call call = tasks.get(id);
            if (call != null) {
                call.cancel();
                tasks.remove(id);
            }
        }
    }

    /**
     * Sends a failure only if requestID is still registered, without removing the entry; onFail
     * receives the separate requestId string.
     */
    public void callback(Object requestID, IRequestCallBack back,
                         String requestId, String errorCode, String errorMsg, HashMap extra) {
        synchronized (tasks) {
            // The lock covers only the lookup, so the request may finish or be cancelled before
            // onFail runs.
            if (tasks.get(requestID) == null)
                return;
        }
        if (back != null)
            back.onFail(requestId, errorCode, errorMsg, extra);
    }

}
