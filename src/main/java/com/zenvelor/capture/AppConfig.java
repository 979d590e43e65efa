/*
 * Process-wide switches that decide whether the capture code writes certain vendor-specific camera
 * parameters. All three flags start false and this class never changes them, so each supports
 * method returns false.
 */
package com.zenvelor.capture;

/**
 * 相机私有参数的开关。"cam_mode"、"cam-mode"与提前设置"video-size"只在需要它们的机型上打开，
 * 默认都不写入，相机按标准参数工作。
 */
public class AppConfig {

    private static AppConfig instance;

    private boolean camMode = false;
    private boolean camModeHyphen = false;
    private boolean earlyVideoSize = false;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public boolean supportsCamMode() {
        return camMode;
    }

    public boolean supportsCamModeHyphen() {
        return camModeHyphen;
    }

    public boolean supportsEarlyVideoSize() {
        return earlyVideoSize;
    }
}
