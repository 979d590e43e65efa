package com.dortefen.commoncode.network.rx.parser;

import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * The default parse reads nothing and leaves body unset; setCookies returns the value unchanged.
 */
public class RxStreamParser<T> implements RxParser<T> {
    @Override
    public void parse(RxRequest<T> rxRequest, RxResponse<T> rxResponse) throws Throwable {

    }

    @Override
    public T setCookies(T t, List<Cookie> cookies) throws Throwable {
        return t;
    }
}
