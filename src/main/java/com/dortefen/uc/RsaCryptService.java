/*
 * Encrypts strings and reports a version through a native library that is loaded lazily on first
 * use. Both public methods call loadNativeLibrary first. It loads the library, passes the app
 * context from LoginSetting to the native init, and only then sets a static flag so later calls
 * skip loading.
 */
package com.dortefen.uc;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.relinker.LibraryLoader;

/**
 *
 * RSA加密
 */
public class RsaCryptService {

    private static final String TAG = "RsaCryptService";
    /**
     * Set only after loading and init both succeed, so a failed attempt is tried again on the next
     * call.
     */
    private static boolean nativeLoaded = false;

    /**
     * 对字符串进行加密
     */
    public static String encryptText(String strKey) {
        loadNativeLibrary();
        try {
            // Null or empty input returns an empty string, which is also what any failure returns,
            // so callers cannot tell the two cases apart.
            if (TextUtils.isEmpty(strKey)) {
                LOGGER.w("待加密串是空！！");
                return "";
            }
            byte[] plainText = strKey.getBytes("utf-8");
            if (plainText == null || plainText.length == 0) {
                LOGGER.d(TAG, "encrypt: input is null or length is 0");
            }
            byte[] encryptData = encrypt(plainText, plainText.length);
            if (encryptData == null || encryptData.length == 0) {
                LOGGER.d(TAG, "encrypt: data is null or length is 0");
            }
            // The cipher bytes are turned into a String with the platform default charset.
            return new String(encryptData);
        } catch (Throwable e) {
            LOGGER.w(TAG,"加密串发生异常！" + e.getMessage(),e);
            return "";
        }
    }

    private static void loadNativeLibrary() {
        if (!nativeLoaded) {
            try {
                LibraryLoader.loadLibrary(LoginSetting.appContext, "com_dortefen_uc_rsa", "2.4.3.26");
                init(LoginSetting.appContext);
                nativeLoaded = true;
            } catch (Throwable e) {
                LOGGER.d(TAG, "init error", e);
            }
        }
    }

    /**
     * 加密方法
     *
     * @param plainText 明文
     * @param length    明文长度
     * @return 密文
     */
    private static native byte[] encrypt(byte[] plainText, int length);

    private static native void init(Context context);


    private static native String version();

    /**
     * 获取rsa加密的版本号
     */
    public static String getVersion() {
        // Any failure, including native link errors, is caught here, and "UN_KNOW" is returned in that case.
        try {
            loadNativeLibrary();
            return version();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "UN_KNOW";
    }
}
