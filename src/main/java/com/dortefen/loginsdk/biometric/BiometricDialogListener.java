/*
 * Callbacks a biometric dialog uses to report the user's choice or its dismissal.
 */
package com.dortefen.loginsdk.biometric;

public interface BiometricDialogListener {

    /**
     * 使用其他登录方式
     */
    void onSwitchLogin();

    /**
     * 弹框本身的关闭按钮
     */
    void onClose();

    void onTryAgain();

    /**
     * Dialog dismiss
     */
    void onDismiss();

}
