package com.dortefen.collegeshareimp.kit.config;

/**
 * Share settings: the WeChat app id the share SDK registers with.
 */
public class ShareConfig {
    private final String wxId;

    public ShareConfig(String wxId) {
        this.wxId = wxId;
    }

    public String getWxId() {
        return wxId;
    }
}
