package com.android.gmacs.downloader.oneshot;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * 缓存接口
 */
public interface Cache {
    /**
     * 用于获取一个key值的数据
     * @param key          缓存的key
     * @return             数据入口
     */
    public abstract Entry get(String key);

    /**
     * 用于新增一个新的缓冲数据
     * @param key          缓存的key
     * @param entry        数据入口
     */
    public abstract void put(String key, Entry entry);

    /**
     * 用于初始化缓存
     */
    public abstract void initialize();

    /**
     * 用于清空缓存中的某个数据
     * @param key          缓存的key
     * @param fullExpire   是否全部超时
     */
    public abstract void invalidate(String key, boolean fullExpire);

    /**
     * 用于移除一个缓冲的数据
     * @param key
     */
    public abstract void remove(String key);

    /**
     * 用于清除所有的缓存
     */
    public abstract void clear();
    public abstract void put(String key, File content);


    /**
     * 用于存储缓存数据
     */
    public static class Entry {
        /**  用于存储数据 */
        public byte[] data;
        /** 用于表示服务器资源的版本，当超时之后，你可以以此去查询资源是否有新的版本 */
        public String etag;
        /** 服务端的毫秒戳 */
        public long serverDate;
        /** 最后一次更新数据的毫秒戳 */
        public long lastModified;
        /** ttl时间超时就是表示数据过期，该数据库中不在能使用，但是可以用于服务资源更新*/
        public long ttl;
        /** 表示数据需要刷新，但是可以继续使用，否则返回缓存的数据，如果要使用需要确认此次新的数据中有新的版本*/
        public long softTtl;
        /** 返回来后所带的Header参数 */
        public Map<String, String> responseHeaders = Collections.emptyMap();
        /**
         * @return true 数据过期
         */
        public boolean isExpired() {
            // A ttl of 0 means no hard expiry, so such an entry is never considered expired.
            return this.ttl != 0 && this.ttl < System.currentTimeMillis();
        }
        /**
         * @return true 数据可用，但是如果需要最新数据，你可以通过etag去刷新服务资源得到最新数据
         */
        public boolean refreshNeeded() {
            // A softTtl of 0 means no refresh is ever requested. The entry stays usable after
            // softTtl until ttl passes.
            return this.softTtl != 0 && this.softTtl < System.currentTimeMillis();
        }
    }
}
