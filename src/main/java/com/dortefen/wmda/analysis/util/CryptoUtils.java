/*
 * Symmetric string helpers: encrypt turns a string into uppercase hex AES/CBC ciphertext, and
 * decrypt reverses it. Both derive the same 256-bit AES key by hashing the key text with SHA-256,
 * and both build the same block-sized IV, which lets decrypt read what encrypt wrote.
 */
package com.dortefen.wmda.analysis.util;

import android.text.TextUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    public static String placeholder = "";

    public static String encrypt(String key, String value) throws
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        NoSuchAlgorithmException,
        BadPaddingException,
        IllegalBlockSizeException,
        NoSuchPaddingException {
        // An empty or null key returns the value unchanged, and decrypt does the same, so the two
        // stay paired.
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        // SHA-256 gives 32 bytes for a key of any length, so the AES key is always 256 bits.
        byte[] keyb = sha256(key.getBytes());
        // getBytes here and new String in decrypt both use the platform default charset.
        byte[] valueb = value.getBytes();
        Key k = new SecretKeySpec(keyb, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, k, iv);

        byte[] enc = cipher.doFinal(valueb);
        return toHex(enc);
    }

    public static String decrypt(String key, String value) throws
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        NoSuchAlgorithmException,
        BadPaddingException,
        IllegalBlockSizeException,
        NoSuchPaddingException {
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        byte[] keyb = sha256(key.getBytes());
        // Each two hex digits give one byte, and an odd trailing digit is ignored. Example: "A3"
        // becomes 0xA3; a non-hex pair throws NumberFormatException.
        int len = value.length() / 2;
        byte[] valueb = new byte[len];
        for (int i = 0; i < len; i++) {
            valueb[i] = Integer.valueOf(value.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        Key k = new SecretKeySpec(keyb, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.DECRYPT_MODE, k, iv);

        byte[] dec = cipher.doFinal(valueb);
        return new String(dec);
    }

    private static byte[] sha256(byte[] password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password, 0, password.length);
        return digest.digest();
    }

    private static String toHex(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Writes the upper nibble, then the lower; the mask removes sign extension from
            // negative bytes. Example: byte -93 (0xA3) gives A, then 3.
            sb.append("0123456789ABCDEF".charAt((bytes[i] >> 4) & 0x0f))
                .append("0123456789ABCDEF".charAt(bytes[i] & 0x0f));
        }
        return sb.toString();
    }
}
