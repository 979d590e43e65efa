/*
 * Static facade over a biometric implementation supplied from outside the SDK. inject must run
 * first: it stores the implementation and publishes the URL getter to BiometricConstants.getter.
 * Each later call delegates to the stored implementation when one exists. Otherwise it logs and
 * then returns 0, reports a failed BioAuthBean with code 11 to the listener, or does nothing.
 * isInject also reports false in guest mode, while the operation methods check only that an
 * implementation was injected.
 */
package com.dortefen.loginsdk.thirdapi.bioauth;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.base.log.SLog;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.network.LoginUrls;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 生物识别能力模块，本接口层，旨在提供生物能力操作接口，由外部维护能力接口实现，不提供任何实现
 * <p>
 * 外部必须初始化生物识别模块否则无法操作<br>
 * <p>
 * 初始化方法：{@link #inject(IBiometricAuth impl)}
 * </p>
 *
 * @see com.dortefen.loginsdk.thirdapi.bioauth.BiometricConstants
 */
public class BioAuth {


    private static final String TAG = "BioAuth#";

    /**
     * Each URL is read from LoginUrls at call time rather than captured at injection, so it
     * follows whatever LoginUrls returns when the implementation asks for it.
     */
    private static IBioAuthGetterBridge urlsGetterImpl = new IBioAuthGetterBridge() {
        @Override
        public String getVerifyUrl() {
            return LoginUrls.fingerVerifyUrl();
        }

        @Override
        public String getAuthkeyUrl() {
            return LoginUrls.fingerAuthKeyUrl();
        }

        @Override
        public String getASKUrl() {
            return LoginUrls.fingerAskUrl();
        }

        @Override
        public String getSupportUrl() {
            return LoginUrls.fingerSupportUrl();
        }

        @Override
        public String getOpenUrl() {
            return LoginUrls.fingerOpenUrl();
        }
    };

    /**
     * A single shared implementation; a second inject replaces it for all later calls.
     */
    private static IBiometricAuth bioAuthImpl;


    /**
     * 外部注入模块实现
     * 必须初始化后才能使用生物识别模块
     *
     * @param impl 生物识别外部实现接口实例
     */
    public static void inject(@NonNull IBiometricAuth impl) {
        // The implementation and the URL getter are both set here, so this class does not assign
        // BiometricConstants.getter until inject runs.
        bioAuthImpl = impl;
        BiometricConstants.getter = urlsGetterImpl;
        SLog.d(TAG, "生物指纹模块实例注入成功");
    }

    public static boolean isInject() {
        return bioAuthImpl != null && !LoginSetting.isGuestMode();
    }

    /**
     * 判断生物识别模块是否可以使用
     *
     * @param bioType 识别类型 {@link BioType}
     */
    @QueryType
    public static int isReady(int bioType) {
        // Without an implementation, 0 is returned as the query result.
        if (bioAuthImpl != null) {
            return bioAuthImpl.isReady(bioType);
        } else {
            SLog.d(TAG, "isReady运行失败，impl为null");
            return 0;
        }
    }

    /**
     * 打开解锁面板接口
     *
     * @param bioType   识别类型 {@link BioType}
     * @param token     uid
     * @param listener  回调处理接口
     * @param bridge    生物能力模块内部请求的拦截接口
     */
    public static void open(@BioType int bioType, @NonNull int action, @NonNull String token, @NonNull BioAuthUserListeners.IBioRequestListener listener, BioAuthUserListeners.IBioAuthStateListener bridge) {
        if (bioAuthImpl != null) {
            bioAuthImpl.open(bioType, action, token, listener, bridge);
        } else if (listener != null) {
            SLog.d(TAG, "bioAuthImpl为null！！");
            listener.onResult(new BioAuthBean(false, 11));
        }
    }

    /**
     * 验证面板接口
     *
     * @param bioType   识别类型 {@link BioType}
     * @param token     uid
     * @param payload   校验内容
     * @param listener  回调处理接口
     * @param bridge    生物能力模块内部请求的拦截接口
     */
    public static void verify(@BioType int bioType, @NonNull int action, @NonNull String token, @NonNull String payload, @NonNull BioAuthUserListeners.IBioRequestListener listener, BioAuthUserListeners.IBioAuthStateListener bridge) {
        if (bioAuthImpl != null) {
            bioAuthImpl.verify(bioType, action, token, payload, listener, bridge);
        } else if (listener != null) {
            SLog.d(TAG, "bioAuthImpl为null！！");
            listener.onResult(new BioAuthBean(false, 11));
        }
    }

    /**
     * 关闭识别模块接口
     */
    public static void shutDown() {
        // shutDown, clear, init and cancel only log when no implementation is present, so callers
        // get no failure signal.
        if (bioAuthImpl != null) {
            bioAuthImpl.shutDown();
        } else {
            SLog.d(TAG, "shutDown运行失败");
        }
    }

    /**
     * 强制关闭识别模块接口
     */
    public static void clear() {
        if (bioAuthImpl != null) {
            bioAuthImpl.clear();
        } else {
            SLog.d(TAG, "shutDown运行失败");
        }
    }

    /**
     * 初始化生物识别组件实例
     */
    public static void init(boolean isDebug) {
        if (bioAuthImpl != null) {
            bioAuthImpl.init(isDebug);
        } else {
            SLog.d(TAG, "init 运行失败");
        }
    }

    /**
     * 取消请求接口，关闭解锁面板
     */
    public static void cancel() {
        if (bioAuthImpl != null) {
            bioAuthImpl.cancel();
        } else {
            SLog.d(TAG, "cancel运行失败");
        }
    }

    /**
     * With SOURCE retention these annotations are dropped at compile time. They have no members or
     * value constraints, so they only mark parameters and return values for readers.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BioType {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface QueryType {

    }
}
