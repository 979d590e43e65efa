/*
 * Process-wide singleton mapping fragment ids to jump protocol strings in an LruCache of 64
 * entries, evicting the least recently used id first.
 */
package com.dortefen.rn;

import android.text.TextUtils;
import android.util.LruCache;

import com.dortefen.rn.common.log.WubaRNLogger;

public final class WubaRNCache {

    private static class Holder {
        private static WubaRNCache instance = new WubaRNCache();
    }

    public static WubaRNCache getInstance() {
        return Holder.instance;
    }

    private WubaRNCache() {

    }

    /**
     * 用于保存fragmentId与跳转协议的对应关系
     */
    private final LruCache<Integer, String> jumpProtocolCache = new LruCache<>(64);

    public void addJumpProtocol(int fragmentId, String protocol) {
        // Empty or null protocols are ignored, leaving any earlier entry in place.
        if (!TextUtils.isEmpty(protocol)) {
            try {
                jumpProtocolCache.put(fragmentId, protocol);
            } catch (Exception e) {
                WubaRNLogger.e(e);
            }
        }
    }

    public String getJumpProtocol(int fragmentId) {
        try {
            // Unknown ids give null; an empty string is returned only if the lookup throws.
            return jumpProtocolCache.get(fragmentId);
        } catch (Exception e) {
            WubaRNLogger.e(e);
        }
        return "";
    }
}
