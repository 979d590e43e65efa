/*
 * Reads the client configuration from JSON; fromJson never returns null, and a null or incomplete
 * object leaves hiddenEntrance empty.
 */
package com.common.gmacs.parse.clientconfig;

import org.json.JSONObject;

/**
 * 服务端下发的客户端配置。hiddenEntrance 列出要隐藏的入口（如 "video"）。
 */
public class ClientConfig {

    public String hiddenEntrance = "";

    public static ClientConfig fromJson(JSONObject json) {
        ClientConfig config = new ClientConfig();
        if (json != null) {
            config.hiddenEntrance = json.optString("hidden_entrance");
        }
        return config;
    }
}
