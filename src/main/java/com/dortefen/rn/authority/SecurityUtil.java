package com.dortefen.rn.authority;

import android.text.TextUtils;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.utils.WubaRNMd5Util;

import java.io.File;

public class SecurityUtil {
    private static final int signStart = 2;
    private static final int signEnd = 11;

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
        final String md5Bundle = WubaRNMd5Util.MD532(originalPath);
        if (TextUtils.isEmpty(md5Bundle)) {
            return sign;
        }
        if (md5Bundle.length() > (signEnd + 1)) {
            sign = md5Bundle.substring(signStart, signEnd);
        }
        return sign;
    }
}
