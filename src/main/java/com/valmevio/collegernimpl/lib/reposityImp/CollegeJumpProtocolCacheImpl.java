/*
 * Process-wide, size-bounded list of recent jump protocol strings, newest first, shared through
 * one lazily created instance.
 */
package com.valmevio.collegernimpl.lib.reposityImp;

import android.text.TextUtils;

import com.valmevio.collegernimpl.lib.interfaces.ICollegeRNCache;

import java.util.LinkedList;

/**
 * 缓存最近的跳转协议，最新的在最前
 **/
public class CollegeJumpProtocolCacheImpl implements ICollegeRNCache {

    /**
     * The nested holder creates the instance on the first getInstance call, through class
     * initialization.
     */
    private static class Holder {
        private static CollegeJumpProtocolCacheImpl INSTANCE = new CollegeJumpProtocolCacheImpl();
    }

    private int capacity = 10;
    private LinkedList<String> cache = new LinkedList<>();

    public static CollegeJumpProtocolCacheImpl getInstance() {
        return Holder.INSTANCE;
    }


    @Override
    public void add(String protocolContent) {
        if (TextUtils.isEmpty(protocolContent)) return;
        // Only strings that start with { and end with } are accepted; any other non-empty string
        // throws.
        if (!(protocolContent.startsWith("{") && protocolContent.endsWith("}"))) {
            throw new IllegalArgumentException("跳转协议必须是json字符串格式");
        }

        // When full, the last and oldest entry is dropped first. With 10 stored, adding one
        // removes index 9, so the size stays at 10.
        if (cache.size() >= capacity) {
            cache.remove(capacity - 1);
        }

        cache.addFirst(protocolContent);
    }

    @Override
    public String getContent() {
        // An empty cache gives null.
        if (cache.isEmpty()) return null;
        return cache.getFirst();
    }
}
