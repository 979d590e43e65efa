package com.telnetor.sdk.utils;

import com.telnetor.sdk.core.base.NetConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES 加解密（DESede/CBC/PKCS5Padding，结果为 Base64 文本）。The key is NetConfig.CONFIG, which
 * BaseActivity.initVector builds: its first 24 bytes are the key and its last 8 bytes the IV. The
 * pay center encrypts its answers the same way, and getinfo/pay/recharge send appid encrypted.
 */
public class Des3 {

    private static final String ALGORITHM = "DESede/CBC/PKCS5Padding";

    /**
     * A null text gives null (so a missing order value stays missing).
     */
    public static String encode(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalArgumentException or IllegalStateException on text that was not encrypted with
     * this key.
     */
    public static String decode(String encryptText) {
        try {
            byte[] data = android.util.Base64.decode(encryptText.trim(), android.util.Base64.NO_WRAP);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] config = NetConfig.CONFIG.getBytes(StandardCharsets.UTF_8);
        DESedeKeySpec keySpec = new DESedeKeySpec(config);
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(config, config.length - 8, config.length));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(keySpec), iv);
        return cipher;
    }
}
