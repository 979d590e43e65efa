/*
 * Computes MD5 digests as lower-case hex: MD532 hashes a string's UTF-8 bytes, and toHex, which
 * SecurityHelper also uses for file digests, turns any digest into two hex characters per byte.
 */
package com.dortefen.rn.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class WubaRNMd5Util {
    private WubaRNMd5Util() {
    }

    /**
     * The 32-character lower-case hex MD5 of the text's UTF-8 bytes; "" for null.
     */
    public static String MD532(String text) {
        if (text == null) {
            return "";
        }
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    static String toHex(byte[] digest) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so "%02x" gives "ff"
            // instead of a sign-extended value; 10 gives "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
