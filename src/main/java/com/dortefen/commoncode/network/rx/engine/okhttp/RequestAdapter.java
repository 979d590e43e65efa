/*
 * Translates between RxRequest and OkHttp. getOkhttpRequest builds the outgoing Request: it
 * resolves and caches the encoded url, merges the request's headers with caller-supplied ones, and
 * sets the method and body from the numeric method code. updateRequest rebuilds only the headers
 * for resumable transfers, so Range follows the file size on disk. parseResponse wraps the OkHttp
 * response in an RxResponse and feeds the parser through a byte-counting stream. It closes that
 * stream on every exit path.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import android.text.TextUtils;

import com.dortefen.commoncode.network.monitor.ResponseSizeChecker;
import com.dortefen.commoncode.network.rx.RxFormItem;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;
import com.dortefen.commoncode.network.rx.parser.RxParser;
import com.dortefen.commoncode.network.rx.parser.RxStringParser;
import com.dortefen.commoncode.network.rx.utils.RxCountInputStream;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;
import com.dortefen.commoncode.network.rx.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Internal;

public class RequestAdapter<T> {

    /**
     * Returns whatever the parser put in rxResponse.body. It returns null when there is no stream
     * or when parsing runs out of memory, and throws a Throwable when no response was recorded.
     */
    public static <T> T parseResponse(RxRequest<T> rxRequest, BaseOkHttpEntity entity) throws Throwable {
        Response response = entity.getResponse();
        if (response == null) {
            throw new Throwable("response is null");
        }
        // Code, headers, body stream and length are copied out here; from then on the body is read
        // only through this stream.
        RxResponse<T> rxResponse = new RxResponse<T>(response.code(), RxIoUtils.headersToMap(response.headers()), response.body().byteStream(), response.body().contentLength());
        try {
            if (rxResponse.stream == null) {
                return null;
            }
            RxParser parser;
            if (rxRequest.getParser() == null) {
                parser = new RxStringParser();
            } else {
                parser = rxRequest.getParser();
            }
            long preDownloadSize = 0;
            // partial content of a resumed download
            if (rxResponse.statusCode == HttpURLConnection.HTTP_PARTIAL
                    && rxRequest.getHeaders() != null) {
                String rangeString = rxRequest.getHeaders().get("Range");
                if (!TextUtils.isEmpty(rangeString)) {
                    Pattern pattern = Pattern.compile("\\d+");
                    Matcher matcher = pattern.matcher(rangeString);
                    if (matcher.find()) {
                        // The first run of digits in Range is the offset already on disk. For
                        // example, 'bytes=2048-' gives 2048, so progress continues from there
                        // instead of restarting at 0.
                        preDownloadSize = Long.parseLong(matcher.group(0));
                    }
                }
            }
            // Stored back into rxResponse.stream so the parser reads through the counter and the
            // finally block closes this wrapper.
            rxResponse.stream = new RxCountInputStream(rxResponse.stream, preDownloadSize, rxResponse.contentLength, rxRequest.getCountListener());
            try {
                parser.parse(rxRequest, rxResponse);
            } catch (OutOfMemoryError throwable) {
                throwable.printStackTrace();
                ResponseSizeChecker checker = new ResponseSizeChecker(rxRequest.getUrl(), rxRequest.getParams());
                checker.report(throwable);
                return null;
            }

            return rxResponse.body;
        } finally {
            try {
                if (rxResponse.stream != null) {
                    rxResponse.stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static Request getOkhttpRequest(RxRequest<?> request, Map<String,String> additionalHeaders) {
        Request.Builder okHttpRequestBuilder = new Request.Builder();
        if (request == null) {
            return okHttpRequestBuilder.build();
        }
        // The encoded url is computed only when the request has none and is stored back on it, so
        // a repeated exec reuses the same url.
        if(TextUtils.isEmpty(request.getEncodeUrl())){
            String encodeUrl;
            // GET: parameters go into the url
            if (request.getMethod() == 0) {
                encodeUrl = StringUtil.newUrl(request.getUrl(), request.getParams());
            } else {
                // Other methods keep the plain url; their params go into the body built by
                // buildRequestBody.
                encodeUrl = request.getUrl();
            }
            request.setEncodeUrl(encodeUrl);
        }

        okHttpRequestBuilder.url(request.getEncodeUrl());

        Headers headers = buildHeaders(request,additionalHeaders);
        okHttpRequestBuilder.headers(headers);
        applyMethod(okHttpRequestBuilder, request);
        return okHttpRequestBuilder.build();
    }

    private static Headers buildHeaders(RxRequest rxRequest,Map<String,String> additionalHeaders){
        // For resumable transfers the request's own header map is edited. Range is set from the
        // existing download file's size, so a 2048-byte file gives 'bytes=2048-'. Range is removed
        // when there is no file or it is empty, so the download starts at byte 0.
        if (rxRequest.isContinuinglyTransferring()) {
            rxRequest.addHeader("Accept-Encoding", "gzip,deflate");
            File downloadFile = rxRequest.getDownloadFile();
            long preSize = downloadFile != null && downloadFile.exists() && downloadFile.isFile() ? downloadFile.length() : 0;
            if (preSize > 0) {
                rxRequest.addHeader("Range", "bytes=" + preSize + "-");
            } else if (rxRequest.getHeaders() != null) {
                rxRequest.getHeaders().remove("Range");
            }
        }

        // The request's headers go in first, then additionalHeaders. Because entries are appended,
        // a name present in both maps is sent twice. Empty names are skipped and null or empty
        // values become "".
        Headers.Builder headersBuilder = new Headers.Builder();
        Map<String, String> headers = rxRequest.getHeaders();
        if (headers != null) {
            for (String name : headers.keySet()) {
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                String value = headers.get(name);
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }
                // Going through OkHttp's Internal hook, addLenient adds the header without the
                // validation that Headers.Builder.add performs.
                Internal.instance.addLenient(headersBuilder, name, value);
            }
        }

        if (additionalHeaders != null) {
            for (String name : additionalHeaders.keySet()) {
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                String value = additionalHeaders.get(name);
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }
                Internal.instance.addLenient(headersBuilder, name, value);
            }
        }
        return headersBuilder.build();
    }

    /**
     * Non-resumable requests come back unchanged. Resumable ones keep url, method and body but get
     * freshly built headers, so the Range offset is recomputed from the current file size.
     */
    public static Request updateRequest(RxRequest rxRequest, Request request, Map<String,String> additionalHeaders) {
        if (!rxRequest.isContinuinglyTransferring()) {
            return request;
        }
        Request newRequest = request.newBuilder().headers(buildHeaders(rxRequest,additionalHeaders)).build();
        return newRequest;
    }

    private static void applyMethod(Request.Builder builder, RxRequest<?> request) {
        // Codes -1 and 1 both send POST; 0 is GET, 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6 TRACE and
        // 7 PATCH. Any other code throws IllegalStateException.
        switch (request.getMethod()) {
            case -1:
                builder.post(buildRequestBody(request));
                break;
            case 0:
                builder.get();
                break;
            case 1:
                builder.post(buildRequestBody(request));
                break;
            case 2:
                builder.put(buildRequestBody(request));
                break;
            case 3:
                builder.delete();
                break;
            case 4:
                builder.head();
                break;
            case 5:
                builder.method("OPTIONS", null);
                break;
            case 6:
                builder.method("TRACE", null);
                break;
            case 7:
                builder.patch(buildRequestBody(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static RequestBody buildRequestBody(RxRequest<?> rxRequest) {
        int method = rxRequest.getMethod();
        // only -1 (sent as POST), POST, PUT and PATCH carry a body
        if (method != -1 && method != 1 && method != 2 && method != 7) {
            return null;
        }

        RequestBody requestBody = null;
        // The first match wins: a raw file is sent as octet-stream, a multipart request gets form
        // fields plus file parts, and anything else becomes a url-encoded form of the params.
        if (rxRequest.getRawFile() != null) {
            requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), rxRequest.getRawFile());
        } else if (rxRequest.isMultipart()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            Map<String, String> params = rxRequest.getParams();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() == null) {
                        // The null value is replaced in the request's own params map, not only in
                        // the body.
                        entry.setValue("");
                    }
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            List<RxFormItem> fileParts = rxRequest.getFileParts();
            if (fileParts != null && !fileParts.isEmpty()) {
                for (RxFormItem formItem : fileParts) {
                    // A file part with no in-memory data is read from its file; otherwise the data
                    // bytes are sent.
                    if (formItem.getData() == null) {
                        builder.addFormDataPart(formItem.getFormName(), formItem.getFileName(),
                                RequestBody.create(MediaType.parse(formItem.getContentType()), formItem.getFile()));
                    } else {
                        builder.addFormDataPart(formItem.getFormName(), formItem.getFileName(),
                                RequestBody.create(MediaType.parse(formItem.getContentType()), formItem.getData()));
                    }
                }
            }
            requestBody = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            Map<String, String> params = rxRequest.getParams();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            requestBody = builder.build();
        }

        if(requestBody == null){
            requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),"");
        }
        if (rxRequest.getCountListener() != null) {
            // Wrapping last means progress covers whichever body was chosen above, including the
            // raw-file case.
            requestBody = new CountRequestBody(requestBody, rxRequest.getCountListener());
        }
        return requestBody;
    }

}
