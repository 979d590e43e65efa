/*
 * Public key and value pair, with no checks on either field.
 */
package com.telnetor.sdk.net;

public class RequestParams {
    public RequestParams(String mKey, Object mValue) {
        this.mKey = mKey;
        this.mValue = mValue;
    }

    public String mKey;
    public Object mValue;
}
