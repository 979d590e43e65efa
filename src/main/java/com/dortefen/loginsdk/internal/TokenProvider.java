package com.dortefen.loginsdk.internal;

import com.dortefen.loginsdk.external.ILoginCallback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out tokens for callbacks that cannot travel in an intent: a page gets the token, and
 * notifyResult with it reaches the callback once. The business token names this app process to the
 * passport in native requests.
 */
public class TokenProvider {
    private static final Map<String, ILoginCallback<String>> callbacks = new ConcurrentHashMap<>();
    private static final String businessToken = UUID.randomUUID().toString().replace("-", "");

    public static String createBusinessToken(ILoginCallback<String> callback) {
        String token = UUID.randomUUID().toString();
        if (callback != null) {
            callbacks.put(token, callback);
        }
        return token;
    }

    public static String register(ILoginCallback<String> callback) {
        return createBusinessToken(callback);
    }

    /**
     * Delivers the result to the callback of the token and forgets it; unknown tokens are ignored.
     */
    public static void notifyResult(String token, String result) {
        if (token == null) {
            return;
        }
        ILoginCallback<String> callback = callbacks.remove(token);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public static String getBusinessToken() {
        return businessToken;
    }
}
