/*
 * Holds connect, write and read timeouts in seconds, starting at 5, 10 and 10. The values can be
 * copied from an existing OkHttpClient or changed through chained setters.
 */
package com.telnetor.sdk.net;

import okhttp3.OkHttpClient;

/**
 * 网络请求基本配置（使用默认参数）
 */
public class ClientConfig {
    public static final int DEF_CONNECT_TIMEOUT = 5;
    public static final int DEF_READ_TIMEOUT = 10;
    public static final int DEF_WRITE_TIMEOUT = 10;

    private int connectTimeout = DEF_CONNECT_TIMEOUT;
    private int writeTimeout = DEF_WRITE_TIMEOUT;
    private int readTimeout = DEF_READ_TIMEOUT;

    public ClientConfig() {
    }

    public ClientConfig(OkHttpClient clientConfig) {
        // Integer division turns milliseconds into whole seconds; for example, 1500 ms becomes 1,
        // and anything under 1000 ms becomes 0.
        connectTimeout = clientConfig.connectTimeoutMillis() / 1000;
        writeTimeout = clientConfig.writeTimeoutMillis() / 1000;
        readTimeout = clientConfig.readTimeoutMillis() / 1000;
    }

    /**
     * Resets this instance to the defaults in place and returns it; it does not create a new
     * object.
     */
    public ClientConfig getDefault() {
        connectTimeout = DEF_CONNECT_TIMEOUT;
        writeTimeout = DEF_WRITE_TIMEOUT;
        readTimeout = DEF_READ_TIMEOUT;
        return this;
    }

    public ClientConfig connectTimeout(int time) {
        // Zero or negative values are ignored, and the previous timeout is kept. The same rule
        // applies to the write and read setters.
        if (time > 0) {
            connectTimeout = time;
        }
        return this;
    }

    public ClientConfig writeTimeout(int time) {
        if (time > 0) {
            writeTimeout = time;
        }
        return this;
    }

    public ClientConfig readTimeout(int time) {
        if (time > 0) {
            readTimeout = time;
        }
        return this;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public int getWriteTimeout() {
        return this.writeTimeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }
}
