/*
 * Checked exception for failures when opening a camera. It is built either from a message or by
 * wrapping a cause, and a wrapped cause's message is reused; a null cause gives a null message.
 */
package com.zenvelor.capture;

/**
 * 打开相机失败（被占用、无权限或设备故障）。
 */
public class CameraHardwareException extends Exception {

    private static final long serialVersionUID = -2585744549813462017L;

    public CameraHardwareException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public CameraHardwareException(String message) {
        super(message);
    }
}
