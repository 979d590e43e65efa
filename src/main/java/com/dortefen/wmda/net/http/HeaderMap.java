package com.dortefen.wmda.net.http;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * special implementation of message
 */
public class HeaderMap implements MutableHeaderData {
    private byte[] body;
    /**
     * Case-insensitive ordering makes "Host" and "host" one key, so a put replaces either spelling
     * and names iterate in sorted order.
     */
    private TreeMap<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param body the body to set
     */
    @Override
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * @return read-only iterator over the header names
     */
    @Override
    public Iterator<String> headerNames() {
        // Wrapped so callers cannot remove headers through the iterator.
        return Collections.unmodifiableSet(headers.keySet()).iterator();
    }

    /**
     * @return the body
     */
    @Override
    public byte[] getBody() {
        return body;
    }

    /**
     * Puts a header, replacing any earlier value of the same name
     *
     * @param headerName header name
     * @param headerValue header value
     */
    @Override
    public void putHeader(String headerName, String headerValue) {
        headers.put(headerName, headerValue);
    }

    /**
     * Get header field by name
     *
     * @param headerName header name
     * @return header value, or an empty string if absent
     */
    @Override
    public String getHeader(String headerName) {
        String value = headers.get(headerName);
        // An absent header reads as "", so use hasHeader to tell a missing header from an empty
        // one.
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * @see MutableHeaderData#hasHeader(String)
     */
    @Override
    public boolean hasHeader(String headerName) {
        return headers.containsKey(headerName);
    }

}
