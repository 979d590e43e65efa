/*
 * Defines the integer result codes of the biometric (soter) sign-in flow and turns them into
 * user-facing Chinese text. Small values cover setup and key problems, 1001–1028 cover flow
 * failures, 10308 and 10309 cover platform lockouts, and negative values cover unexpected errors.
 * isLockout tells whether a code means the sensor is frozen. getBiometricMsg builds a lockout
 * sentence that names the sensor kind, and getErrorMessage maps any code to a fixed message. The
 * class holds no state, so the methods can be called in any order.
 */
package com.dortefen.loginsdk.utils;

import com.dortefen.loginsdk.log.LOGGER;

public class BiometricErrorCode {

    /**
     * Log tag for the trace line written by getBiometricMsg.
     */
    private static final String TAG = "BiometricErrorCode";

    /**
     * 成功
     */
    public static final int SUCCESS = 0;
    /**
     * 参数异常
     */
    public static final int PARAM_ERROR = 1;
    /**
     * 该设备不支持soter
     */
    public static final int DEVICE_NOT_SUPPORTED = 2;
    /**
     * ASK应用秘钥不存在
     */
    public static final int ASK_NOT_EXIST = 3;
    /**
     * 应用秘钥生成失败
     */
    public static final int APP_KEY_GENERATE_FAILED = 4;
    /**
     * ASK移除失败
     */
    public static final int ASK_REMOVE_FAILED = 5;
    /**
     * Authkey生成失败
     */
    public static final int AUTHKEY_GENERATE_FAILED = 6;
    /**
     * Authkey移除失败
     */
    public static final int AUTHKEY_REMOVE_FAILED = 7;
    /**
     * 网络请求失败
     */
    public static final int NETWORK_REQUEST_FAILED = 8;
    /**
     * 挑战因子状态异常
     */
    public static final int CHALLENGE_STATE_ERROR = 10;
    /**
     * 未注入指纹组件实现
     */
    public static final int FINGERPRINT_NOT_IMPLEMENTED = 11;
    /**
     * 初始化失败
     */
    public static final int INIT_FAILED = 12;

    /**
     * Has no doc text; getErrorMessage maps it to an empty string rather than to the unknown-error
     * text, so this code yields no message.
     */
    public static final int EMPTY_RESULT = 1001;

    /**
     * 拉取服务端soter可用状态失败
     */
    public static final int FETCH_STATUS_FAILED = 1002;
    /**
     * 上传ASK失败
     */
    public static final int UPLOAD_ASK_FAILED = 1003;
    /**
     * 上传Authkey失败
     */
    public static final int UPLOAD_AUTHKEY_FAILED = 1004;
    /**
     * Authkey过期
     */
    public static final int AUTHKEY_EXPIRED = 1005;
    /**
     * Authkey未找到
     */
    public static final int AUTHKEY_NOT_FOUND = 1006;
    /**
     * 初始化签名失败
     */
    public static final int INIT_SIGN_FAILED = 1007;
    /**
     * 网络结构体未初始化
     */
    public static final int NETWORK_NOT_INITIALIZED = 1008;
    /**
     * 业务场景数据未添加
     */
    public static final int SCENE_NOT_ADDED = 1009;
    /**
     * 未实现网络请求体
     */
    public static final int NETWORK_REQUEST_NOT_IMPLEMENTED = 1010;
    /**
     * context实例不存在
     */
    public static final int CONTEXT_MISSING = 1011;
    /**
     * 未录入指纹数据
     */
    public static final int FINGERPRINT_DATA_MISSING = 1012;
    /**
     * 未录入生物特征信息
     */
    public static final int BIOMETRIC_INFO_MISSING = 1013;
    /**
     * 获取挑战因子失败
     */
    public static final int GET_CHALLENGE_FAILED = 1014;
    /**
     * 请求指纹认证服务失败
     */
    public static final int FINGERPRINT_AUTH_REQUEST_FAILED = 1015;
    /**
     * 指纹认证失败
     */
    public static final int FINGERPRINT_AUTH_FAILED = 1016;
    /**
     * 生物特征校验失败
     */
    public static final int BIOMETRIC_VERIFY_FAILED = 1017;
    /**
     * 签名失败
     */
    public static final int SIGN_FAILED = 1018;
    /**
     * 上传签名失败
     */
    public static final int UPLOAD_SIGN_FAILED = 1019;
    /**
     * 用户取消
     */
    public static final int USER_CANCELED = 1020;
    /**
     * 指纹认证服务冻结，请稍候再试
     */
    public static final int AUTH_LOCKED = 1021;
    /**
     * 生物特征校验服务被冻结
     */
    public static final int ERROR_LOCKOUT = 1022;
    /**
     * Shares 1022 with ERROR_LOCKOUT, so both names match the same incoming code. Java allows only
     * one of them as a case label in a single switch, which is why getErrorMessage lists
     * ERROR_LOCKOUT alone.
     */
    public static final int ERROR_LOCKOUT_ALT = 1022;
    /**
     * 添加任务失败
     */
    public static final int ADD_TASK_FAILED = 1023;
    /**
     * 业务场景值未传入
     */
    public static final int SCENE_VALUE_MISSING = 1024;
    /**
     * 账户盐值过长
     */
    public static final int SALT_TOO_LONG = 1025;
    /**
     * 自定义ASK名称过程
     */
    public static final int CUSTOM_ASK_NAME = 1026;
    /**
     * 签名不可用
     */
    public static final int SIGN_UNAVAILABLE = 1027;
    /**
     * soter已初始化
     */
    public static final int SOTER_INITIALIZED = 1028;
    /**
     * 指纹认证服务被冻结
     */
    public static final int FINGERPRINT_LOCKED = 10308;

    /**
     * Same value as FINGERPRINT_LOCKED (10308), so comparing against either name matches the same
     * incoming code.
     */
    public static final int FINGERPRINT_LOCKED_ALT = 10308;

    /**
     * 生物特征校验服务被冻结
     */
    public static final int BIOMETRIC_LOCKED = 10309;
    /**
     * Same value as BIOMETRIC_LOCKED (10309); it is a second name for the same code, not a
     * separate one.
     */
    public static final int BIOMETRIC_LOCKED_ALT = 10309;

    /**
     * 认证过程出现异常
     */
    public static final int AUTH_PROCESS_ERROR = -2;

    /**
     * 未知异常
     */
    public static final int ERROR_UNDEFINED = -1;

    /**
     * 是否处于锁定状态
     */
    public static boolean isLockout(int code) {
        // True for the codes that mean the sensor is frozen: 1021, 1022, 10308, 10309 and the
        // literal 2569, which has no named constant here. The duplicate names add no extra values.
        // For example, 10309 matches through BIOMETRIC_LOCKED, while 1020 (user cancel) returns
        // false.
        return code == ERROR_LOCKOUT || code == ERROR_LOCKOUT_ALT || code == AUTH_LOCKED || code == 2569 || code == FINGERPRINT_LOCKED_ALT
                || code == FINGERPRINT_LOCKED || code == BIOMETRIC_LOCKED || code == BIOMETRIC_LOCKED_ALT;
    }
    /**
     * Builds a lockout message only. It checks the same lockout set as isLockout except the
     * literal 2569, which gets an empty string here. biometricType picks the sensor word: code
     * 10308 with type 1 gives 指纹 plus the limit sentence, type 2 gives 人脸 plus it, and any other
     * type gives the limit sentence with no sensor word.
     */
    public static String getBiometricMsg(int code, int biometricType) {
        // Starts empty, so every non-lockout code returns an empty string rather than null.
        String msg = "";
        if (code == AUTH_LOCKED || code == ERROR_LOCKOUT || code == FINGERPRINT_LOCKED || code == FINGERPRINT_LOCKED_ALT
                || code == BIOMETRIC_LOCKED || code == BIOMETRIC_LOCKED_ALT) {
            // biometric type: 1 fingerprint, 2 face
            if (biometricType == 1) {
                msg += "指纹";
            } else if (biometricType == 2) {
                msg += "人脸";
            }
            // Appended after the optional sensor word, so the sentence reads correctly with or
            // without it.
            msg += "验证已达限额，系统已锁定，请稍后重试";
        }
        // Logged on every call, including calls that return the empty string.
        LOGGER.d(TAG, "getBiometricMsg: code " + code + " msg :" + msg);
        return msg;
    }


    /**
     * Maps a code to a fixed Chinese message through one switch. Codes without a case, including
     * ERROR_UNDEFINED (-1) and the literal 2569, fall to the unknown-error text. The _ALT
     * constants need no case of their own because they share values with listed constants, so
     * 10308 reaches the FINGERPRINT_LOCKED branch under either name.
     */
    public static String getErrorMessage(int code) {
        String msg = "";
        switch (code) {
            case BiometricErrorCode.AUTH_PROCESS_ERROR:
                msg = "认证过程出现异常";
                break;
            case BiometricErrorCode.AUTH_LOCKED:
                msg = "指纹认证服务冻结，请稍候再试";
                break;
            // 10309 and 1022 share one message, while the fingerprint-specific lockouts 1021 and
            // 10308 get the fingerprint wording.
            case BiometricErrorCode.BIOMETRIC_LOCKED:
            case BiometricErrorCode.ERROR_LOCKOUT:
                msg = "生物特征校验服务被冻结，请稍候再试";
                break;
            case BiometricErrorCode.BIOMETRIC_VERIFY_FAILED:
                msg = "生物特征校验失败";
                break;
            case BiometricErrorCode.CHALLENGE_STATE_ERROR:
                msg = "挑战因子状态异常";
                break;
            case BiometricErrorCode.ADD_TASK_FAILED:
                msg = "添加任务失败";
                break;
            case BiometricErrorCode.FINGERPRINT_LOCKED:
                msg = "指纹认证服务冻结，请稍候再试";
                break;
            case BiometricErrorCode.FINGERPRINT_NOT_IMPLEMENTED:
                msg = "未注入指纹组件实现";
                break;
            case BiometricErrorCode.PARAM_ERROR:
                msg = "参数异常";
                break;
            case BiometricErrorCode.SCENE_VALUE_MISSING:
                msg = "业务场景值未传入";
                break;
            case BiometricErrorCode.DEVICE_NOT_SUPPORTED:
                msg = "该设备不支持soter";
                break;
            case BiometricErrorCode.ASK_NOT_EXIST:
                msg = "ASK应用秘钥不存在";
                break;
            case BiometricErrorCode.APP_KEY_GENERATE_FAILED:
                msg = "应用秘钥生成失败";
                break;
            case BiometricErrorCode.ASK_REMOVE_FAILED:
                msg = "ASK移除失败";
                break;
            case BiometricErrorCode.AUTHKEY_GENERATE_FAILED:
                msg = "Authkey生成失败";
                break;
            case BiometricErrorCode.AUTHKEY_REMOVE_FAILED:
                msg = "Authkey移除失败";
                break;
            case BiometricErrorCode.NETWORK_REQUEST_FAILED:
                msg = "网络请求失败";
                break;
            case BiometricErrorCode.INIT_SIGN_FAILED:
                msg = "初始化签名失败";
                break;
            case BiometricErrorCode.SIGN_FAILED:
                msg = "签名失败";
                break;
            case BiometricErrorCode.USER_CANCELED:
                msg = "用户取消";
                break;
            case BiometricErrorCode.SALT_TOO_LONG:
                msg = "账户盐值过长";
                break;
            case BiometricErrorCode.CUSTOM_ASK_NAME:
                msg = "自定义ASK名称过程";
                break;
            case BiometricErrorCode.BIOMETRIC_INFO_MISSING:
                msg = "未录入生物特征信息";
                break;
            case BiometricErrorCode.AUTHKEY_EXPIRED:
                msg = "Authkey过期";
                break;
            case BiometricErrorCode.AUTHKEY_NOT_FOUND:
                msg = "Authkey未找到";
                break;
            case BiometricErrorCode.INIT_FAILED:
                msg = "初始化失败";
                break;
            case BiometricErrorCode.CONTEXT_MISSING:
                msg = "context实例不存在";
                break;
            case BiometricErrorCode.GET_CHALLENGE_FAILED:
                msg = "获取挑战因子失败";
                break;
            case BiometricErrorCode.FETCH_STATUS_FAILED:
                msg = "拉取服务端soter可用状态失败";
                break;
            // Empty, unlike the default branch, so this code produces no message text.
            case BiometricErrorCode.EMPTY_RESULT:
                msg = "";
                break;
            case BiometricErrorCode.FINGERPRINT_DATA_MISSING:
                msg = "未录入指纹数据";
                break;
            case BiometricErrorCode.FINGERPRINT_AUTH_FAILED:
                msg = "指纹认证失败";
                break;
            case BiometricErrorCode.FINGERPRINT_AUTH_REQUEST_FAILED:
                msg = "请求指纹认证服务失败";
                break;
            case BiometricErrorCode.NETWORK_NOT_INITIALIZED:
                msg = "网络结构体未初始化";
                break;
            case BiometricErrorCode.NETWORK_REQUEST_NOT_IMPLEMENTED:
                msg = "未实现网络请求体";
                break;
            case BiometricErrorCode.SCENE_NOT_ADDED:
                msg = "业务场景数据未添加";
                break;
            case BiometricErrorCode.UPLOAD_AUTHKEY_FAILED:
                msg = "上传Authkey失败";
                break;
            case BiometricErrorCode.UPLOAD_ASK_FAILED:
                msg = "上传ASK失败";
                break;
            // SUCCESS (0) is the only non-error code and maps to a success message.
            case BiometricErrorCode.SUCCESS:
                msg = "认证成功";
                break;
            case BiometricErrorCode.SIGN_UNAVAILABLE:
                msg = "签名不可用";
                break;
            case BiometricErrorCode.UPLOAD_SIGN_FAILED:
                msg = "上传签名失败";
                break;
            case BiometricErrorCode.SOTER_INITIALIZED:
                msg = "soter已初始化";
                break;


            // Any unlisted code, positive or negative, gets the unknown-error text, so the result
            // is never null.
            default:
                msg = "未知异常";
                break;
        }
        return msg;
    }
}
