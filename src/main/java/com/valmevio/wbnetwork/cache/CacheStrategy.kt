/*
 * Pairs a CacheType with a validity time. The second constructor copies both values from another
 * strategy, so later changes to either object stay separate.
 */
package com.valmevio.wbnetwork.cache

class CacheStrategy {

    /**
     * 缓存类型
     */
    var cacheType: CacheType

    /**
     * 缓存有效期
     */
    var validTime: Long

    constructor(cacheType: CacheType, validTime: Long) {
        this.cacheType = cacheType
        this.validTime = validTime
    }

    constructor(cacheStrategy: CacheStrategy){
        cacheType = cacheStrategy.cacheType
        validTime = cacheStrategy.validTime
    }

}
