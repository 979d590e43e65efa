/*
 * Lists the five ways a request may combine network access with cached data.
 */
package com.valmevio.wbnetwork.cache

enum class CacheType {
    /**  仅仅走网络*/
    ONLY_NETWORK,
    /**
     * 仅仅访问缓存
     *
     */
    ONLY_CACHE,
    CACHE_FAILED_NETWORK,
    /**
     * 走网络，并且保存数据
     */
    NETWORK_AND_SAVE,
    NETWORK_FAILED_CACHED
}
