package com.dortefen.commoncode.network.rx.parser;

import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Reads the response stream of an RxRequest and puts the result in rxResponse.body.
 */
public interface RxParser<T> {
    void parse(RxRequest<T> rxRequest, RxResponse<T> rxResponse) throws Throwable;

    /** Gives the result the response's cookies; returns the result to keep. */
    T setCookies(T t, List<Cookie> cookies) throws Throwable;
}
