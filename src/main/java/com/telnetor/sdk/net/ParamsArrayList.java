/*
 * A list of key-value RequestParams. addString URL-encodes each value with the list's default
 * encoding name, while addObject stores the value unchanged.
 */
package com.telnetor.sdk.net;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 添加数组，默认数组编码类型
 */
public class ParamsArrayList extends ArrayList<RequestParams> {

    private String mEncodeType = "";

    public void setDefaultEncodeType(String encodeType) {
        this.mEncodeType = encodeType;
    }

    public void addString(String key, String value) {
        this.addString(key, value, this.mEncodeType);
    }

    public void addObject(String key, Object value) {
        this.add(new RequestParams(key, value));
    }

    private void addString(String key, String value, String encodeType) {
        // A pair with a null key or null value is dropped.
        if (key != null && value != null) {
            String tempValue = value;

            // If encoding with the configured name throws, the value is stored unencoded.
            try {
                tempValue = URLEncoder.encode(value, encodeType);
            } catch (Exception e) {
                tempValue = value;
            }

            this.add(new RequestParams(key, tempValue));
        }
    }
}
