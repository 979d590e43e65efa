package com.dortefen.wmda.api;

import com.dortefen.wmda.util.DeviceInfoUtil;

/**
 * WMDA 对外接口
 */
public final class WMDA {

    private WMDA() {
    }

    /**
     * 隐私选项通过和取消授权；未授权时不读取 IMEI、MAC、Android ID 和运营商
     */
    public static void setPrivacyGranted(boolean granted) {
        DeviceInfoUtil.privacyGranted = granted;
    }
}
