package com.dortefen.rn.config;

import java.util.HashMap;

/**
 * Where the SDK's action logs (user and performance events) go.
 */
public interface IWubaActionLogHandler {
    void writeActionLog(String pagetype, String actiontype, String cate, HashMap<String, Object> reserved, String... action);
}
