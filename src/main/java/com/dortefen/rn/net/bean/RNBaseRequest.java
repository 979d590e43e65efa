package com.dortefen.rn.net.bean;

import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.parser.RxParser;

import java.util.List;

/**
 * A request of the RN SDK: its address, method (0 GET, 1 POST), parameters and parser, and the
 * RxRequest made from them.
 */
public abstract class RNBaseRequest<T> {

    public abstract String url();

    public abstract int method();

    public abstract RxParser<T> parser();

    public abstract List<Param> params();

    public abstract RxRequest<T> createRxRequest();

    /**
     * One request parameter; a null value is left out.
     */
    public static class Param {
        public final String key;
        public final Object value;

        public Param(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
