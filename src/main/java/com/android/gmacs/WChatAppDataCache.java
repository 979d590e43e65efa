/*
 * Process-wide singleton that maps user ids to tokens. It is filled through addToken and read by
 * BaseURLConstant when it builds request URLs.
 */
package com.android.gmacs;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class WChatAppDataCache {

    private Map<String, String> tokenMap = new HashMap<String, String>();

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class LazyHolder {
        private static final WChatAppDataCache instance = new WChatAppDataCache();
    }


    private WChatAppDataCache () {}

    public static WChatAppDataCache getInstance() {
        return LazyHolder.instance;
    }

    /**
     * Skips null or empty ids and tokens, and replaces any existing token for the same user id.
     */
    public void addToken(String userId, String token) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            tokenMap.put(userId, token);
        }
    }

    public void clearToken() {
        tokenMap.clear();
    }

    public String getToken(String userId) {
        return tokenMap.get(userId);
    }

    /**
     * Returns the live internal map rather than a copy, so changes made by callers affect the
     * cache.
     */
    public Map<String, String> getTokenMap() {
        return tokenMap;
    }
}
