/*
 * Holds one DefaultConfig per process, created on the first getInstance call. The receiver and
 * both web clients read it to route callbacks. It stays null until setConfig, so every reader
 * checks for null.
 */
package com.valmevio.weblib.webview.configcache;

import com.valmevio.weblib.webview.commonconfig.DefaultConfig;

/**
 * 以单例形式保存当前webview使用的配置
 */
public class ConfigCache {

    public  DefaultConfig config;

    public static ConfigCache instance;
    public static ConfigCache getInstance(){
        if(instance == null){
            synchronized (ConfigCache.class){
                if(instance == null){
                    instance = new ConfigCache();
                }
            }
        }
        return instance;
    }


    public DefaultConfig getConfig() {
        return config;
    }

    public void setConfig(DefaultConfig config) {
        this.config = config;
    }
}
