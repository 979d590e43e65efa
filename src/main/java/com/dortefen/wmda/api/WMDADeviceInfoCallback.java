package com.dortefen.wmda.api;

/**
 * 设备 UUID 可用时回调（BaseInfoManager.addCallback）
 */
public interface WMDADeviceInfoCallback {

    void handleUUID(String uuid);
}
