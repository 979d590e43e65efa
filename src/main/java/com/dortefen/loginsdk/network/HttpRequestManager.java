/*
 * Sends the SDK's HTTP calls through one shared OkHttp client. executeRequest turns a BaseRequest
 * into a blocking GET or POST and packs the status, headers and body text into an HttpResponse.
 * loadImage fetches a bitmap asynchronously and reports it on the UI thread. executeRequest builds
 * the URL with its query parameters first, then adds the request's headers, an optional entranceid
 * header, the User-Agent and finally the body. When the call runs, HeaderInterceptor adds common
 * headers to every call on the client, image loads included, and the User-Agent is computed once
 * and cached in a static field behind a lock.
 */
package com.dortefen.loginsdk.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.internal.TokenProvider;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.utils.DeviceUtils;
import com.dortefen.loginsdk.utils.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求管理类
 */

public class HttpRequestManager {
    private static final String TAG = "WubaRequest";
    /**
     * Shared by every call and built once in the static block below, so its timeouts and redirect
     * policy apply to executeRequest and loadImage alike.
     */
    private static OkHttpClient client;
    private static final String SLASH = "/";
    private static final Object LOCK = new Object();
    /**
     * Cached User-Agent; volatile so the unlocked first check in getUserAgent sees a value written
     * under LOCK by another thread.
     */
    private static volatile String userAgent;
    private static final String USER_AGENT_HEADER = "User-Agent";
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.addInterceptor(new HeaderInterceptor());
        // Redirects are not followed, so a 3xx response comes back as the result with its own code
        // and headers; failed connections are not retried either.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        client = builder.build();
    }

    /**
     * Blocks the calling thread until the whole body is read, so callers must run it off the main
     * thread. It returns null only when the URL cannot be parsed. An IOException yields a result
     * with a negative code and an ErrorCode message, while runtime exceptions propagate to the
     * caller.
     */
    static HttpResponse executeRequest(@NonNull BaseRequest request) {
        HttpUrl urlS = HttpUrl.parse(request.getUrl());
        if(null == urlS) {
            LOGGER.d(TAG, "request:url 不合法：" + request.getUrl());
            return null;
        }
        HttpUrl.Builder httpUrlBuilder = applyQueryParams(request.getUrlParams(), urlS);

        Request.Builder requestBuilder = new Request.Builder().url(httpUrlBuilder.build());

        // Writes entranceid into the map returned by getHeaderParams; it is added only when extras
        // exist and hold a non-empty value under that key.
        Map<String, String> params = request.getHeaderParams();
        if (LoginSetting.extras != null) {
            String entranceId = LoginSetting.extras.getString("com.dortefen:loginsdk:entrance_id", null);
            if (!TextUtils.isEmpty(entranceId)){
                params.put("entranceid", entranceId);
            }
        }
        applyHeaders(params, requestBuilder);

        // Runs after applyHeaders, so any User-Agent given in the header params is removed and
        // replaced.
        applyUserAgent(requestBuilder,request.isNative());
        // Only the GetRequest subtype is sent as GET; every other request is a POST with a body
        // from buildBody.
        if (request instanceof WuBaRequest.GetRequest) {
            requestBuilder.method("GET", null);
        } else {
            requestBuilder.method("POST", buildBody(request));
        }

        HttpResponse result = new HttpResponse();
        try {
            Call call = client.newCall(requestBuilder.build());
            Response response = call.execute();

            LOGGER.d(TAG, "ok request ok , response : " +  response.toString());
            result.code = response.code();
            result.headers = response.headers();
            if (response.body() == null) {
                LOGGER.d(TAG, "ok request ok , but response body is null");
            } else {
                // string() reads the whole body into memory and closes it; if the body is null,
                // result.body keeps its default.
                result.body = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.d(TAG, "ok request exception", e);
            // Only IOException is caught here; HTTP statuses are never negative, so the fixed
            // negative code sets a transport failure apart from any server status.
            result.code = -888;
            result.errorMsg = ErrorCode.getErrorMsg(-777);
        }
        return result;
    }

    /**
     * The header is removed first because addHeader appends and would otherwise leave two
     * User-Agent lines. Every "clientType" in the cached string is replaced: "X clientType"
     * becomes "X native" for native requests and "X hybrid" otherwise, and a string without it is
     * sent unchanged.
     */
    private static void applyUserAgent(Request.Builder requestBuilder,boolean isNative) {
        requestBuilder.removeHeader(USER_AGENT_HEADER);
        String sUA=getUserAgent();
        String replacedUA=sUA;

        if(!TextUtils.isEmpty(sUA) && sUA.contains("clientType")){
            replacedUA=sUA.replace("clientType",isNative?"native":"hybrid");
        }
        requestBuilder.addHeader(USER_AGENT_HEADER,replacedUA);
    }

    /**
     * Values are added as already encoded, so existing percent escapes such as "%2B" are kept
     * rather than escaped again, and callers pass encoded values. Entries with an empty key or a
     * null value are skipped, but an empty-string value is still sent.
     */
    private static HttpUrl.Builder applyQueryParams(Map<String, String> params, HttpUrl urlS) {
        HttpUrl.Builder httpUrlBuilder = urlS.newBuilder();

        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();

            if (TextUtils.isEmpty(key) || value == null) {
                // null  param will cause okhttp3 crash!
                LOGGER.d(TAG, "UrlParams key or value is null, key=" + key + " , value=" + value);
                continue;
            }

            httpUrlBuilder.addEncodedQueryParameter(key, value);
        }
        return httpUrlBuilder;
    }

    /**
     * For native requests businessToken is put into the params map before the body is built; if
     * the token is null, the skip below drops it. With a file, every param becomes a text part and
     * the file is appended last under getFileKey with its own name. Without a file the params form
     * a URL-encoded form, which is empty for an empty map.
     */
    private static RequestBody buildBody(@NonNull BaseRequest request) {
        final RequestBody res;
        Map<String, String> params = request.getParams();
        if (request.isNative()) {
            params.put("businessToken", TokenProvider.getBusinessToken());
        }
        if (request.getFile() != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> e : entries) {
                String key = e.getKey();
                String value = e.getValue();
                if (TextUtils.isEmpty(key) || value == null) {
                    // null param will cause okhttp3 crash!
                    LOGGER.d(TAG, "MultipartBody key or value is null, key=" + key + " , value=" + value);
                    continue;
                }
                builder.addFormDataPart(key, value);
            }
            final File file = request.getFile();
            builder.addFormDataPart(request.getFileKey(), file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), request.getFile()));
            res = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> e : entries) {
                String key = e.getKey();
                String value = e.getValue();
                if (TextUtils.isEmpty(key) || value == null) {
                    // null param will cause okhttp3 crash!
                    LOGGER.d(TAG, "FormBody key or value is null, key=" + key + " , value=" + value);
                    continue;
                }
                builder.add(key, value);
            }
            res = builder.build();
        }
        return res;
    }

    /**
     * Shared by executeRequest and HeaderInterceptor. Because addHeader appends, a name added
     * twice produces two header lines rather than one overwriting the other.
     */
    private static void applyHeaders(Map<String, String> params, Request.Builder builder) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (TextUtils.isEmpty(key) || value == null) {
                // null param will cause okhttp3 crash!
                LOGGER.d(TAG, "HeaderParams key or value is null, key=" + key + " , value=" + value);
                continue;
            }
            builder.addHeader(e.getKey(), e.getValue());
        }
    }



    /**
     * Application interceptor that runs once per call on the shared client: it adds the base
     * headers, then the extra headers, then the headers chosen for this URL, each after the
     * request's own headers.
     */
    private static class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            HttpUrl baseUrl = chain.request().url();
            Request.Builder baseBuilder = chain.request().newBuilder();
            applyHeaders(CommonHeaders.getBaseHeaders(), baseBuilder);
            applyHeaders(CommonHeaders.getExtraHeaders(), baseBuilder);
            applyHeaders(CommonHeaders.getHeadersForUrl(baseUrl.toString()), baseBuilder);
            baseBuilder.url(baseUrl);
            return chain.proceed(baseBuilder.build());
        }
    }

    /**
     * Queues the download at once on OkHttp's dispatcher and returns the Call so it can be passed
     * to cancelCall. An invalid imageUrl makes Request.Builder.url throw before anything is
     * queued. The callback runs on the UI thread with the decoded Bitmap or null, and is not
     * called at all after cancellation.
     */
    public static Call loadImage(String imageUrl,final ICallback<Bitmap> callback) {

        Request.Builder requestBuilder = new Request.Builder().url(imageUrl);

        requestBuilder.method("GET", null);

        Call captchaCall = client.newCall(requestBuilder.build());

        captchaCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A cancelled call reports nothing, so callers that cancel get no callback.
                if (call.isCanceled()) {
                    return;
                }
                MainThreadExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.call(null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    return;
                }
                try {

                    // bytes() reads and closes the body; a missing body throws here and is caught
                    // below. decodeByteArray returns null for bytes it cannot decode, such as an
                    // error page, and that null is passed on to the callback.
                    byte e[]   = response.body().bytes();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(e,0,e.length);

                    MainThreadExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(bitmap);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    LOGGER.d("ImageRequestManager", "load Image exception", e);
                    MainThreadExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(null);
                        }
                    });
                }
            }
        });

        return captchaCall;
    }

    /**
     * Accepts null and repeated calls: a null or already cancelled call is left alone, and any
     * Throwable from cancel is swallowed.
     */
    public static void cancelCall(Call call) {
        try {
            if (call != null &&  !call.isCanceled()) {
                call.cancel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lazy init, so no lock is taken once a non-empty value is cached. An empty
     * result counts as unset and is fetched again on the next call; if DeviceUtils throws, a fixed
     * fallback string is cached instead.
     */
    private static String getUserAgent() {
        if (TextUtils.isEmpty(userAgent)) {
            synchronized (LOCK) {
                if (TextUtils.isEmpty(userAgent)) {
                    try {
                        userAgent = DeviceUtils.getPassportUserAgent();
                    } catch (Exception e) {
                        userAgent = "PSDK-A/2.4.3.26";
                    }
                }
            }
        }
        LOGGER.d(TAG, "getUserAgent:"+userAgent);
        return userAgent;
    }
}
