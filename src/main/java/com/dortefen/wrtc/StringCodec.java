package com.dortefen.wrtc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of the join message body: UTF-8 text as URL-safe Base64 without line breaks.
 */
public class StringCodec {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
