package com.dortefen.rn.config;

import java.util.Map;

/**
 * The app's common request headers for a URL.
 */
public interface IWubaRNHeaderHandler {
    Map<String, String> getCommonHeaders(String url);
}
