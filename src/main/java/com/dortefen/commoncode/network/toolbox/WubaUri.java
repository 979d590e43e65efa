/*
 * Builds a url by splitting off any '#' fragment, appending UTF-8 encoded key=value pairs to the
 * part before it, and putting the fragment back at the end.
 */
package com.dortefen.commoncode.network.toolbox;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A url that query parameters are appended to, UTF-8 encoded, before any fragment.
 */
public class WubaUri {
    private final String base;
    private final String fragment;
    private final StringBuilder query = new StringBuilder();

    public WubaUri(String url) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        int hash = url.indexOf('#');
        this.base = hash >= 0 ? url.substring(0, hash) : url;
        this.fragment = hash >= 0 ? url.substring(hash) : "";
    }

    /**
     * The separator is '&' after an earlier appended pair. It is '?' when the base has no query,
     * and '&' when the base's query doesn't end in '?' or '&'. Appending k,v to "a?x=1#f" gives
     * "a?x=1&k=v#f".
     */
    public WubaUri appendQueryParameter(String key, String value) {
        if (query.length() > 0) {
            query.append('&');
        } else if (base.indexOf('?') < 0) {
            query.append('?');
        } else if (!base.endsWith("?") && !base.endsWith("&")) {
            query.append('&');
        }
        query.append(encode(key)).append('=').append(encode(value));
        return this;
    }

    public String getEncodedUrl() {
        return base + query + fragment;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
