/*
 * Holds WLog's single setting; Builder collects it and build copies it into a new config, which
 * stays false when setDebugLogEnable is never called.
 */
package com.dortefen.wblog;

/**
 * Settings of WLog, built with Builder.
 */
public class WLogConfig {
    /**
     * WLog.write reads this for every entry.
     */
    private boolean debugLogEnable;

    private WLogConfig() {
    }

    public boolean isDebugLogEnable() {
        return debugLogEnable;
    }

    public static class Builder {
        private boolean debugLogEnable;

        /**
         * true also prints every entry to logcat.
         */
        public Builder setDebugLogEnable(boolean debugLogEnable) {
            this.debugLogEnable = debugLogEnable;
            return this;
        }

        public WLogConfig build() {
            WLogConfig config = new WLogConfig();
            config.debugLogEnable = debugLogEnable;
            return config;
        }
    }
}
