/*
 * Reads the whole response into memory, decodes it as text and hands the string to a subclass's
 * parse(String). Reading goes through a ResponseSizeChecker built from the request URL and params;
 * past its limit, nothing is parsed. After parsing, setCookies receives the result together with
 * the cookies taken from the response headers.
 */
package com.dortefen.commoncode.network.rx.parser;

import com.dortefen.commoncode.network.VolleyLog;
import com.dortefen.commoncode.network.monitor.ResponseSizeChecker;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;
import com.dortefen.commoncode.network.toolbox.HttpHeaderParser;
import com.dortefen.commoncode.network.toolbox.IAbsJsonParser;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;

public abstract class RxJsonStringParser<T> implements RxParser<T>, IAbsJsonParser<T> {
    @Override
    public final void parse(RxRequest<T> rxRequest, RxResponse<T> rxResponse) throws Throwable {
        rxResponse.stream = RxIoUtils.getInputStream(rxResponse.stream, rxResponse.headers);

        ResponseSizeChecker sizeChecker = new ResponseSizeChecker(rxRequest.getUrl(), rxRequest.getParams());
        byte[] bytes = RxIoUtils.getBytes(rxResponse.stream, sizeChecker);
        // Over the size limit the body is reported and dropped; body is left unchanged and no parse
        // runs.
        if (sizeChecker.isOutOfLimit()) {
            sizeChecker.report();
            return;
        }
        // Only responses within the limit reach dump, with their byte count.
        sizeChecker.dump(bytes.length);

        // The charset comes from the response headers, or UTF-8 when the headers give none.
        String jsonString = new String(bytes, HttpHeaderParser.parseCharset(rxResponse.headers, "UTF-8"));
        VolleyLog.ii("RxJsonStringParser|return string=" + jsonString);

        rxResponse.body = parse(jsonString);
        rxResponse.body = setCookies(rxResponse.body, RxIoUtils.getCookie(rxResponse.headers)); // 设置到cookie中
    }

    /**
     * The default returns the parsed value unchanged; subclasses can override it to attach the
     * cookies.
     */
    @Override
    public T setCookies(T t, List<Cookie> cookies) throws Throwable {
        return t;
    }

    @Override
    public abstract T parse(String jsonString) throws JSONException;

}
