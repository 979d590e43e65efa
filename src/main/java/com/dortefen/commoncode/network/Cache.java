package com.dortefen.commoncode.network;

import java.util.Map;
import java.util.TreeMap;

/**
 * A cache of response bodies and their headers, by cache key.
 */
public interface Cache {
    Entry get(String key);

    void put(String key, Entry entry);

    void initialize();

    /**
     * Marks an entry as needing a refresh; with fullExpire it is expired outright.
     */
    void invalidate(String key, boolean fullExpire);

    void remove(String key);

    void clear();

    class Entry {
        /** The body. */
        public RespInputStream data;
        /** ETag for cache coherency. */
        public String etag;
        /** Date of the response as the server reported it. */
        public long serverDate;
        /** Last-Modified of the resource as the server reported it. */
        public long lastModified;
        /** Hard expiry: past it the entry is not served. */
        public long ttl;
        /** Soft expiry: past it the entry is served and refreshed from the network. */
        public long softTtl;
        /** Response headers stored with the entry. */
        public Map<String, String> responseHeaders =
                new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        public boolean isExpired() {
            return this.ttl < System.currentTimeMillis();
        }

        public boolean refreshNeeded() {
            return this.softTtl < System.currentTimeMillis();
        }
    }
}
