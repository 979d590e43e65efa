package com.dortefen.androidcomponent.push;

/**
 * 获取到推送设备信息监听
 */
public interface PushDeviceListener {

    /**
     * 获取到设备的token
     * @param deviceToken
     */
    void onDeviceIDAvailable(String deviceToken);
}
