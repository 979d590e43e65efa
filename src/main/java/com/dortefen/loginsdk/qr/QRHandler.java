package com.dortefen.loginsdk.qr;

/**
 * 对于扫码二维码协议的处理
 */
public interface QRHandler {


    /**
     * 判断反馈的protocol是否支持
     *
     * @param protocol 反馈的协议
     */
    boolean isProtocolSupported(String protocol);

    /**
     * 处理支持的协议
     *
     * @param protocol 支持的协议
     * @param callback 扫码后事件回调
     */
    void handleProtocol(String protocol, IQRCallback callback);
}
