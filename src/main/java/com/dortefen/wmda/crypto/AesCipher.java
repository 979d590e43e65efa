/*
 * Encrypts and decrypts strings and byte arrays with AES/CBC/PKCS5Padding. The key is the SHA-256
 * digest of a string. Each public method hashes the key and then calls encryptRaw or decryptRaw.
 * The string forms carry ciphertext as uppercase hex through toHex and fromHex. A null or empty
 * key makes each public method return its input unchanged.
 */
package com.dortefen.wmda.crypto;

import android.text.TextUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String key = "";

    /**
     * 解密十六进制字符串
     */
    public static String decryptHex(String key, String strSrc) throws Exception {
        if (TextUtils.isEmpty(key)) {
            return strSrc;
        }
        // key.getBytes() and new String(raw) both use the platform default charset, so text
        // round-trips only when both sides share that charset.
        byte[] sub = sha256(key.getBytes());
        byte[] encryData = fromHex(strSrc);
        byte[] raw = decryptRaw(sub, encryData);
        return new String(raw);
    }

    /**
     * 加密字符串
     */
    public static String encryptHex(String key, String strSrc) throws Exception {
        if (TextUtils.isEmpty(key)) {
            return strSrc;
        }
        byte[] sub = sha256(key.getBytes());
        byte[] bSrc = strSrc.getBytes();
        byte[] bDst = encryptRaw(sub, bSrc);
        return toHex(bDst);
    }

    public static byte[] encryptBytes(String key, byte[] bSrc) throws Exception {
        if (TextUtils.isEmpty(key)) {
            return bSrc;
        }
        // SHA-256 always yields 32 bytes, so AES runs with a 256-bit key whatever the string key's
        // length.
        byte[] sub = sha256(key.getBytes());
        return encryptRaw(sub, bSrc);
    }

    public static byte[] decryptBytes(String key, byte[] bSrc) throws Exception {
        if (TextUtils.isEmpty(key)) {
            return bSrc;
        }
        byte[] sub = sha256(key.getBytes());
        return decryptRaw(sub, bSrc);
    }

    private static byte[] encryptRaw(byte[] bKey, byte[] bSrc) throws Exception {
        SecretKeySpec key = new SecretKeySpec(bKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = cipher.getBlockSize();
        // The IV is a zero-filled array of the block size (16 bytes for AES), and decryptRaw
        // builds the same one, so nothing besides the key is needed to decrypt.
        byte[] iv = new byte[blockSize];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(bSrc);

    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bytes, 0, bytes.length);
        return md.digest();

    }

    private static byte[] decryptRaw(byte[] bKey, byte[] bSrc) throws Exception {
        SecretKeySpec key = new SecretKeySpec(bKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = cipher.getBlockSize();
        byte[] iv = new byte[blockSize];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(bSrc);
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static byte[] fromHex(String hexString) {
        // Each pair of characters becomes one byte, and an odd trailing character is dropped. A
        // non-hex pair makes Integer.valueOf throw NumberFormatException. Example: "FF" parses to
        // 255, and byteValue keeps the low 8 bits, giving -1.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            StringBuilder sb = new StringBuilder(hexString.substring(i * 2, i * 2 + 2));
            bytes[i] = Integer.valueOf(sb.toString(), 16).byteValue();
        }
        return bytes;
    }

    private static void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // The 0x0f mask undoes sign extension: for b = -1, b >> 4 is still -1, and -1 & 0x0f is
        // 15, so the byte prints as "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
