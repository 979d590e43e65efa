/*
 * Signs a bundle path by appending a separator and the first 32 hex characters of an HMAC-SHA256
 * of the path. It verifies a signed path by splitting off its last segment, recomputing the
 * signature over the rest and comparing.
 */
package com.dortefen.rn.authority;

import android.text.TextUtils;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.log.WubaRNLogger;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
    /**
     * Bounds of the part of the 64-character hex digest that is kept as the signature.
     */
    private static final int signStart = 0;
    private static final int signEnd = 32;
    // 签名的密钥，每个进程新生成：路径只在同一进程内签名和验证
    private static final byte[] signKey = new byte[32];

    static {
        new SecureRandom().nextBytes(signKey);
    }

    public static String encryptBundlePath(final String originalPath) {
        String result = "";
        if (TextUtils.isEmpty(originalPath)) {
            return result;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(originalPath).append(File.separator).append(computeSign(originalPath));
        return builder.toString();
    }

    /**
     * 验证bundle路径以及拿到bundle真实的路径
     */
    public static VerifyResultCarrier verifyBundlePath(VerifyResultCarrier carrier) {
        WubaRNManager.getInstance().writeLog(SecurityUtil.class, "VerifyBundlePath %s", carrier.wrappedPath());
        WubaRNLogger.d("VerifyBundlePath %s", carrier.wrappedPath());
        // An empty path returns with result still false and realPath unset.
        if (TextUtils.isEmpty(carrier.wrappedPath())) {
            return carrier;
        }
        // 根据split.length还原真实路径
        final String[] pathMarks = carrier.wrappedPath().split(File.separator);
        int markCount = pathMarks.length;
        if (markCount == 0) {
            return carrier;
        }
        // 最后一个是路径标记
        final String mark = pathMarks[markCount - 1];
        // Cuts the mark plus the one separator before it: for "/a/rn/b.js/" followed by 32 hex
        // characters, 33 characters are removed, leaving "/a/rn/b.js".
        String disWrappedBundlePath = carrier.wrappedPath().substring(0, carrier.wrappedPath().length() - mark.length() - 1);
        carrier.setRealPath(disWrappedBundlePath);
        String sing = computeSign(disWrappedBundlePath);

        WubaRNManager.getInstance().writeLog(SecurityUtil.class, "mark is %s , real path is %s, sign is %s", mark, disWrappedBundlePath, sing);
        WubaRNLogger.d("mark is %s , real path is %s, sign is %s", mark, disWrappedBundlePath, sing);
        carrier.setResult(mark.equals(sing));
        return carrier;

    }

    private static String computeSign(final String originalPath) {
        String sign = "";
        final String macBundle = hmacSha256(originalPath);
        if (TextUtils.isEmpty(macBundle)) {
            return sign;
        }
        // When HMAC succeeds the digest is always 64 characters, so this holds and the signature
        // is 32 characters; it is empty only when HMAC failed.
        if (macBundle.length() > (signEnd + 1)) {
            sign = macBundle.substring(signStart, signEnd);
        }
        return sign;
    }

    private static String hmacSha256(final String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            // BigInteger with signum 1 reads the digest bytes as unsigned, and %064x pads leading
            // zeros so the hex length is fixed at 64. Any failure yields an empty string.
            return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return "";
        }
    }
}
