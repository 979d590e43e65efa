/*
 * Adapts an RxRequest to the Volley-style Request. The constructor fixes the URL, the retry
 * policy, the redirect limit and the Range header, then builds any upload body. Header, parameter
 * and body getters forward the RxRequest's values. parseNetworkResponse wraps the response stream
 * in a counting stream that starts at the resume offset, then hands it to the request's RxParser
 * or a default string parser.
 */
package com.dortefen.commoncode.network.rx.engine.volley;

import com.dortefen.commoncode.network.AuthFailureError;
import com.dortefen.commoncode.network.DefaultRetryPolicy;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.RespInputStream;
import com.dortefen.commoncode.network.Response;
import com.dortefen.commoncode.network.VolleyError;
import com.dortefen.commoncode.network.VolleyLog;
import com.dortefen.commoncode.network.rx.RxFormItem;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;
import com.dortefen.commoncode.network.rx.parser.RxParser;
import com.dortefen.commoncode.network.rx.parser.RxStringParser;
import com.dortefen.commoncode.network.rx.utils.RxCountEntity;
import com.dortefen.commoncode.network.rx.utils.RxCountInputStream;
import com.dortefen.commoncode.network.toolbox.VolleyUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class RxVolleyRequest<T> extends Request<T> {
    private RxRequest<T> rxRequest;
    /**
     * Stays null unless the request has a raw-file or multipart body. When it is null,
     * getBodyContentType defers to the superclass.
     */
    private RxCountEntity entity;
    /**
     * Number of bytes already on disk for a resumed download. It becomes the starting count of the
     * progress stream, and it is zeroed when the reply is not a partial response.
     */
    private long rangeOffset = 0;

    public RxVolleyRequest(RxRequest<T> rxRequest) {
        // Only GET puts its params into the URL through VolleyUtils.newUrl. Other methods keep the
        // bare URL.
        super(rxRequest.getMethod(), rxRequest.getMethod() == Method.GET ? VolleyUtils.newUrl
                (rxRequest.getUrl(), rxRequest.getParams()) : rxRequest
                .getUrl(), null);
        this.rxRequest = rxRequest;
        // The RxRequest timeout is a long and is narrowed to int for the retry policy.
        setRetryPolicy(new DefaultRetryPolicy((int) rxRequest.getTimeout(), 1, 1f));
        setRedirectsTimes(this.rxRequest.getRedirectTimes());
        // Runs before the first network call so that the first attempt already resumes from the
        // existing file.
        updateRangeHeaderIfNeed();
        buildEntity();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null header values are filtered through stripNulls. With no RxRequest headers, the
        // superclass headers are used instead.
        return rxRequest.getHeaders() != null ? VolleyUtils.stripNulls(rxRequest.getHeaders()) : super
                .getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return rxRequest.getParams() != null ? VolleyUtils.stripNulls(rxRequest.getParams()) : super
                .getParams();
    }

    @Override
    public String getBodyContentType() {
        // This is the wrapped entity's own type: the multipart type for form uploads, or
        // application/octet-stream for raw files.
        return entity != null ? entity.getContentType().getValue() : super.getBodyContentType();
    }

    @Override
    protected void deliverResponse(T response) {
    }

    @Override
    public HttpEntity getBodyEntity() throws AuthFailureError {
        return entity;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        RxParser p;
        RespInputStream inputStream = response.inputStream;
        // When there is no stream the content length is 0. Otherwise it is the stream's reported
        // length.
        RxResponse<T> rxResponse = new RxResponse<T>(response.statusCode, response.headers, inputStream, inputStream == null ? 0 : inputStream.length);
        try {
            if (rxResponse.stream != null) {
                if (rxRequest.getParser() == null) {
                    p = new RxStringParser();
                } else {
                    p = rxRequest.getParser();
                }
                // If the server ignored Range and returned the full body (for example 200 instead
                // of 206), counting restarts from 0. With a 1000-byte file and a 206 reply,
                // progress starts at 1000.
                if (rxResponse.statusCode != HttpURLConnection.HTTP_PARTIAL) {
                    rangeOffset = 0;
                }
                rxResponse.stream = new RxCountInputStream(rxResponse.stream, rangeOffset, rxResponse.contentLength, rxRequest.getCountListener());
                p.parse(rxRequest, rxResponse);
                // The parser fills rxResponse.body. Passing no cache entry makes the dispatcher
                // skip cache.put for these responses.
                Response<T> response1 = Response.success(rxResponse.body, null);
                return response1;
            }
            // A response without a stream succeeds with a null result.
            return Response.success(null, null);
        } catch (VolleyError e) {
            VolleyLog.ee("RxVolleyRequest parse", e);
            return Response.error(e);
        } catch (Throwable t) {
            VolleyLog.ee("RxVolleyRequest parse", t);
            return Response.error(new VolleyError(t));
        } finally {
            // The stream is closed on every path, including after a parser exception. Close
            // failures are printed, not rethrown.
            try {
                if (rxResponse.stream != null) {
                    rxResponse.stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only continuing transfers get a Range. Any old Range is removed first, so a stale value
     * cannot survive when the file is now missing or empty. A 2048-byte download file yields
     * "Range: bytes=2048-" and rangeOffset 2048.
     */
    public void updateRangeHeaderIfNeed() {
        if (rxRequest.isContinuinglyTransferring()) {
            rxRequest.addHeader("Accept-Encoding", "gzip,deflate");
            File file = rxRequest.getDownloadFile();
            Map<String, String> headers = rxRequest.getHeaders();
            if (headers != null) {
                headers.remove("Range");
            }
            if (file != null && file.exists() && file.isFile()) {
                long size = file.length();
                if (size > 0) {
                    rangeOffset = size;
                    rxRequest.addHeader("Range", "bytes=" + rangeOffset + "-");
                }
            }
        }
    }

    private void buildEntity() {
        // Keeps the body from being rebuilt once it exists.
        if (entity != null)
            return;
        int method = rxRequest.getMethod();
        HttpEntity httpEntity;
        // A raw file takes priority over multipart. Only POST, PUT and PATCH get a body here, and
        // any other method leaves entity null.
        if (rxRequest.getRawFile() != null && (method == Method.POST || method == Method.PUT || method == Method.PATCH)) {//raw上传
            httpEntity = new FileEntity(rxRequest.getRawFile(), "application/octet-stream");
            entity = new RxCountEntity(httpEntity, rxRequest.getCountListener());
        } else if (rxRequest.isMultipart() && (method == Method.POST || method == Method.PUT || method == Method.PATCH)) {//multipart上传
            MultipartEntity multipartEntity = new MultipartEntity();
            Map<String, String> params = rxRequest.getParams();
            // Each non-null parameter becomes a UTF-8 text/plain part.
            if (!(params == null || params.isEmpty())) {
                try {
                    Charset charset = Charset.forName("utf-8");
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (param.getValue() == null)
                            continue;
                        multipartEntity.addPart(param.getKey(), new StringBody(param.getValue(), "text/plain", charset));
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
            List<RxFormItem> formItems = rxRequest.getFileParts();
            if (!(formItems == null || formItems.isEmpty())) {
                ContentBody body;
                for (RxFormItem part : formItems) {
                    // A form item without byte data is streamed from its file. Otherwise its bytes
                    // are sent, both under the item's form name.
                    if (part.getData() == null) {
                        body = new FileBody(part.getFile(), part.getFileName(), part.getContentType(), null);
                    } else {
                        body = new ByteArrayBody(part.getData(), part.getContentType(), part.getFileName());
                    }
                    multipartEntity.addPart(part.getFormName(), body);
                }
            }
            // Both body kinds are wrapped in RxCountEntity so the count listener sees upload
            // progress.
            entity = new RxCountEntity(multipartEntity, rxRequest.getCountListener());
        }
    }
}
