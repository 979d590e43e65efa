package com.dortefen.loginsdk.network;

/**
 * Turns a response body into the request's result type.
 */
public interface ResponseParser<T> {
    T parse(String response) throws Exception;
}
