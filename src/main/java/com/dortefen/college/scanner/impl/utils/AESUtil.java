package com.dortefen.college.scanner.impl.utils;

import java.security.SecureRandom;

/**
 * AES session keys for the signed QR payload.
 */
public class AESUtil {

    /**
     * A fresh random 256-bit key as 64 lower-case hex characters.
     */
    public static String getKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }
}
