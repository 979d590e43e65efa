/*
 * Supplies one process-wide AES session key together with a copy of it encrypted under an RSA
 * public key, and encrypts payloads with that session key. getKeyHolder lazily generates the
 * 128-bit key, wraps it through rsaEncrypt and caches the pair in holder. Callers send wrappedKey
 * alongside data passed through encryptAes, so a holder of the RSA private key can recover the
 * session key and decrypt.
 */
package com.dortefen.wmda.net;

import android.util.Base64;

import com.dortefen.wmda.util.DeviceInfoUtil;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoKeys {
    /**
     * ECB mode takes no IV. Any failure is printed and becomes a null return.
     */
    public static byte[] encryptAes(byte[] b, SecretKey key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(b);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String rsaEncrypt(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException {
        // The public key comes from DeviceInfoUtil.publicKey as Base64 of an X.509
        // SubjectPublicKeyInfo encoding.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode(DeviceInfoUtil.publicKey, Base64.DEFAULT));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] result = cipher.doFinal(key);
        // URL-safe, unwrapped Base64 keeps the result on one line, so it can travel as an HTTP
        // header value.
        return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static WrappedKey holder;

    public static class WrappedKey {
        String wrappedKey;
        SecretKey secretKey;

        public WrappedKey(SecretKey secretKey, String wrappedKey) {
            this.secretKey = secretKey;
            this.wrappedKey = wrappedKey;
        }
    }

    private static SecretKey generateAesKey() {
        KeyGenerator _generator = null;
        try {
            _generator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if(_generator==null)
            return null;
        _generator.init(128);
        return _generator.generateKey();
    }

    /**
     * The method is synchronized so that concurrent first calls share one key. If RSA wrapping
     * throws, holder stays null and null is returned, and the next call generates a fresh key and
     * tries again.
     */
    public synchronized static WrappedKey getKeyHolder() {
        if (holder == null) {
            SecretKey sk = generateAesKey();
            if (sk == null)
                return null;
            try {
                String wrappedKey = rsaEncrypt(sk.getEncoded());
                holder = new WrappedKey(sk, wrappedKey);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return holder;
    }
}
