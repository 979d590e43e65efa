/*
 * Sends one request of the framework through OkHttp and returns the result as an Apache
 * HttpResponse. performRequest picks a base client: the one given to the constructor, else
 * OkHttpHandler's, else a shared one built on first use. From it, it derives a per-call client
 * with the request's timeout and redirects off. It builds the OkHttp request from both header maps
 * and the method and body, runs it synchronously, then copies the status line, the entity and
 * every header into a BasicHttpResponse.
 */
package com.dortefen.commoncode.network.rx.engine.volley;

import com.dortefen.commoncode.network.AuthFailureError;
import com.dortefen.commoncode.network.Request.Method;
import com.dortefen.commoncode.network.rx.engine.okhttp.LogInterceptor;
import com.dortefen.commoncode.network.rx.engine.okhttp.OkHttpHandler;
import com.dortefen.commoncode.network.toolbox.HttpStack;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * The HTTP stack of BasicNetwork over OkHttp: the client of OkHttpHandler when one is set, with the
 * request's current timeout, and redirects left to BasicNetwork. The response comes back as an
 * Apache HttpResponse whose entity streams the body.
 */
public class OkHttpStack implements HttpStack {
    /**
     * Built once, under the class lock, and shared by every instance that has neither its own
     * client nor a handler client.
     */
    private static OkHttpClient defaultClient;

    /**
     * Null means the choice falls to the handler's client or defaultClient on each call.
     */
    private final OkHttpClient client;

    public OkHttpStack() {
        this(null);
    }

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(com.dortefen.commoncode.network.Request<?> request,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // One value serves connect, read and write separately: a 2500 ms timeout gives each phase
        // its own 2500 ms, not 2500 ms for the whole call.
        int timeoutMs = request.getTimeoutMs();
        // newBuilder shares the base client's connection pool and interceptors. Redirects are off
        // so that a 3xx response reaches the caller unchanged.
        OkHttpClient okHttpClient = baseClient().newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();

        Request.Builder builder = new Request.Builder().url(request.getUrl());
        addHeaders(builder, request.getHeaders());
        // Added after request.getHeaders(), and builder.header replaces earlier values, so an
        // additional header of the same name wins.
        addHeaders(builder, additionalHeaders);
        setConnectionParametersForRequest(builder, request);

        // Blocks the calling thread. An IOException from OkHttp goes straight to the caller, while
        // any status, 4xx and 5xx included, returns normally.
        Response okHttpResponse = okHttpClient.newCall(builder.build()).execute();

        BasicStatusLine responseStatus = new BasicStatusLine(parseProtocol(okHttpResponse.protocol()),
                okHttpResponse.code(), okHttpResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        // The body is neither read nor closed here; the entity's content stream is the only handle
        // left to it.
        response.setEntity(entityFromOkHttpResponse(okHttpResponse));

        Headers responseHeaders = okHttpResponse.headers();
        // Headers keeps one entry per header line, so repeated names are copied one by one.
        for (int i = 0, len = responseHeaders.size(); i < len; i++) {
            response.addHeader(responseHeaders.name(i), responseHeaders.value(i));
        }
        return response;
    }

    private OkHttpClient baseClient() {
        if (client != null) {
            return client;
        }
        // Asked on every call and not cached, so a client set on the handler later is still picked
        // up.
        OkHttpClient handlerClient = OkHttpHandler.getInstance().getClient();
        if (handlerClient != null) {
            return handlerClient;
        }
        // The class lock makes two stacks racing on first use build a single shared client.
        synchronized (OkHttpStack.class) {
            if (defaultClient == null) {
                defaultClient = new OkHttpClient.Builder().addNetworkInterceptor(new LogInterceptor()).build();
            }
            return defaultClient;
        }
    }

    /**
     * A null map, or an entry with a null key or value, is skipped rather than passed to the
     * builder.
     */
    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
    }

    private static HttpEntity entityFromOkHttpResponse(Response response) {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = response.body();
        // A null body gives an entity with no content.
        if (body == null) {
            return entity;
        }
        entity.setContent(body.byteStream());
        // contentLength is -1 when the length is unknown.
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(response.header("Content-Encoding"));
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        return entity;
    }

    private static void setConnectionParametersForRequest(Request.Builder builder,
            com.dortefen.commoncode.network.Request<?> request) throws AuthFailureError {
        // DEPRECATED_GET_OR_POST becomes a POST only when getBody is non-null; otherwise the
        // builder keeps its default GET.
        switch (request.getMethod()) {
            case Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
                }
                break;
            case Method.GET:
                builder.get();
                break;
            case Method.DELETE:
                builder.delete();
                break;
            case Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Method.HEAD:
                builder.head();
                break;
            case Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                // Any method constant not listed fails here before a call is made.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * The entity when the request has one (file, multipart), else the form-encoded params (an
     * empty body when there are none).
     */
    private static RequestBody createRequestBody(com.dortefen.commoncode.network.Request<?> request)
            throws AuthFailureError {
        HttpEntity entity = request.getBodyEntity();
        if (entity != null) {
            return new OkHttpRequestBody(request.getBodyContentType(), entity);
        }
        byte[] body = request.getBody();
        // OkHttp needs a body for POST, PUT and PATCH, hence the empty array when getBody returns
        // null.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]);
    }

    /**
     * SPDY_3 maps to SPDY/3.1, and any protocol not listed, such as HTTP_2, to HTTP/2.0.
     */
    private static ProtocolVersion parseProtocol(Protocol protocol) {
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_1_1:
                return new ProtocolVersion("HTTP", 1, 1);
            case SPDY_3:
                return new ProtocolVersion("SPDY", 3, 1);
            default:
                return new ProtocolVersion("HTTP", 2, 0);
        }
    }
}
