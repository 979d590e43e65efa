package com.zenvelor.action;

import org.json.JSONException;

/**
 * 可在播放中调整参数的Action（美颜、瘦脸等）。
 */
public interface Configurable {

    /**
     * 按功能key更新参数，value为字符串形式的数值。
     */
    void updateFeature(String key, String value);

    /**
     * 把当前参数写回Action的配置Json，便于导出时还原。
     */
    boolean saveUpdateToConfig() throws JSONException;
}
