/*
 * Around-advice bodies for bundle path loading that read the path from the first argument of the
 * intercepted call. singBundlePath appends a signature from SecurityUtil before the call proceeds.
 * checkBundlePath later requires the path to contain the rn files directory and carry a matching
 * signature, then proceeds with the signature stripped off. When the debug switch is on, or the
 * call has no argument array, both proceed with the original arguments unchanged.
 */
package com.dortefen.rn.authority;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.supportor.pointcuts.IBundlePathPointcut;
import com.dortefen.rn.switcher.RNDebugSwitcher;

import org.aspectj.lang.ProceedingJoinPoint;

public class BundlePathAspect implements IBundlePathPointcut {
    // 只允许加载在内部存储的bundle
    private static final String rnBundleDir = "/com.dortefen/files/rn/";

    /**
     * Returns null when the directory check or the signature check fails, so the intercepted call
     * never runs. If the call itself throws, the stack trace is printed and a new plain Object is
     * returned.
     */
    @Override
    public Object checkBundlePath(ProceedingJoinPoint proceedingJoinPoint) {
        // 接受filePath参数
        if (RNDebugSwitcher.getInstance().isDebug()) {
            try {
                return proceedingJoinPoint.proceed();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
        final Object[] args = proceedingJoinPoint.getArgs();
        if (args == null) {
            try {
                return proceedingJoinPoint.proceed();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
        String bundlePath = args[0].toString();

        WubaRNManager.getInstance().writeLog(BundlePathAspect.class, "start check bundle path ", bundlePath);
        WubaRNLogger.d("start check bundle path ", bundlePath);
        // 判断加载的是否为规定路径
        if (!bundlePath.contains(rnBundleDir)) {
            WubaRNManager.getInstance().writeLog(BundlePathAspect.class, "Bundle expected load from ", rnBundleDir);
            WubaRNLogger.e("Bundle expected load from ", rnBundleDir);
            return null;
        }

        // 验证路径合法性并拿到沙盒后的路径
        VerifyResultCarrier verifyResultCarrier = verifyPath(bundlePath);
        if (!verifyResultCarrier.result()) {
            WubaRNManager.getInstance().writeLog(BundlePathAspect.class, "Bundle path verify failed ", bundlePath);
            WubaRNLogger.e("Bundle path verify failed ", bundlePath);
            return null;
        }

        // 拿到沙盒的正确路径进行实际加载操作
        Object actualResult = new Object();
        try {
            // The first argument is replaced in place, e.g. ".../rn/x.bundle/" plus 32 hex
            // characters becomes ".../rn/x.bundle".
            args[0] = verifyResultCarrier.realPath();
            WubaRNManager.getInstance().writeLog(BundlePathAspect.class, "real path is ", args[0].toString());
            WubaRNLogger.d("real path is", args[0].toString());
            actualResult = proceedingJoinPoint.proceed(args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return actualResult;
    }

    /**
     * If proceeding with the signed path throws, the call is retried with its original arguments;
     * if that also throws, a new plain Object is returned.
     */
    @Override
    public Object singBundlePath(ProceedingJoinPoint proceedingJoinPoint) {
        if (RNDebugSwitcher.getInstance().isDebug()) {
            try {
                return proceedingJoinPoint.proceed();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
        Object[] args = proceedingJoinPoint.getArgs();
        if (args == null) {
            try {
                return proceedingJoinPoint.proceed();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
        final String originalPath = args[0].toString();

        WubaRNManager.getInstance().writeLog(BundlePathAspect.class, "original path is %s", originalPath);
        WubaRNLogger.d("original path is %s", originalPath);
        // Turns "/p/b.js" into "/p/b.js/" followed by 32 hex characters; an empty path becomes an
        // empty string.
        final String wrappedPath = SecurityUtil.encryptBundlePath(originalPath);
        args[0] = wrappedPath;
        WubaRNManager.getInstance().writeLog(BundlePathAspect.class, "wrapped path is %s", wrappedPath);
        WubaRNLogger.d("wrapped path is %s", wrappedPath);

        // 尝试系统捕获异常，以免bundle未加载成功初始化react导致宿主异常。
        try {
            return proceedingJoinPoint.proceed(args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            try {
                return proceedingJoinPoint.proceed();
            } catch (Throwable throwable1) {
                throwable1.printStackTrace();
            }
            return new Object();
        }
    }

    /**
     * The carrier comes back with realPath set to the path without its last segment, and with
     * result true only when that segment matches a fresh signature.
     */
    private VerifyResultCarrier verifyPath(String wrappedPath) {
        VerifyResultCarrier resultCarrier = new VerifyResultCarrier(wrappedPath);
        return SecurityUtil.verifyBundlePath(resultCarrier);
    }
}
