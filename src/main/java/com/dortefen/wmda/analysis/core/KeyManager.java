/*
 * Produces one session key per process for transport encryption: a random 128-bit AES key paired
 * with that key wrapped under the server's RSA public key from ServerConfig. The pair is built
 * once and cached. aesEncrypt encrypts payload bytes with the AES half, and the wrapped half is a
 * Base64 string.
 */
package com.dortefen.wmda.analysis.core;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyManager {

    private static SessionKey cachedKey;

    static {
        cachedKey = null;
    }

    /**
     * Synchronized so that callers arriving together on first use share one key. Returns null if
     * AES is unavailable or wrapping fails; cachedKey then stays null and the next call tries
     * again with a new AES key.
     */
    public static synchronized SessionKey getSessionKey() {
        if (cachedKey == null) {
            SecretKey aesKey = generateAesKey();
            if (aesKey == null) {
                return null;
            }
            try {
                byte[] encoded = aesKey.getEncoded();
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                // The public key is Base64 text holding an X.509-encoded key.
                byte[] keyBytes = Base64.decode(ServerConfig.publicKey, Base64.DEFAULT);
                X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
                PublicKey rsaKey = keyFactory.generatePublic(x509KeySpec);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, rsaKey);

                byte[] enc = cipher.doFinal(encoded);
                // URL-safe Base64 with no wrapping keeps the result free of plus, slash and line
                // breaks.
                String encStr = Base64.encodeToString(enc, Base64.NO_WRAP | Base64.URL_SAFE);
                cachedKey = new SessionKey(aesKey, encStr);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return cachedKey;
    }

    private static SecretKey generateAesKey() { // 生成AES密钥
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }

        if (keyGenerator != null) {
            keyGenerator.init(128);
            return keyGenerator.generateKey();
        } else {
            return null;
        }

    }

    /**
     * Returns null instead of throwing on any failure, including a null key.
     */
    public static byte[] aesEncrypt(byte[] data, SecretKey secretKey) { // AES加密
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(data);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pairs the raw AES key with its RSA-wrapped Base64 form; the fields are package-private, so
     * core classes read them directly.
     */
    public final static class SessionKey {

        SecretKey secretKey;
        String encryptedKey;

        public SessionKey(SecretKey secretKey, String encryptedKey) {
            this.secretKey = secretKey;
            this.encryptedKey = encryptedKey;
        }

    }

}
