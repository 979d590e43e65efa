/*
 * Pairs a string key with a value of any type; both fields are public and mutable.
 */
package com.telnetor.sdk.net;

/**
 * 传入的参数泛型都支持
 */
public class RequestConfig<T> {
    public String mKey;
    public T mValue;

    public RequestConfig(String key, T value) {
        mKey = key;
        mValue = value;
    }
}
