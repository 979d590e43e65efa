/*
 * Carries one prefetch outcome and flattens it into the map handed to React Native callbacks,
 * using the status codes below.
 */
package com.dortefen.rn.buzpreload

data class BuzDataResponse(val bundleid: String?,
                           val url: String?,
                           val body: Map<String, Any>?,
                           val statusCode: Int?,
                           val timestamp: Long = System.currentTimeMillis()) {
    companion object {
        const val STATUS_OK = 200
        const val STATUS_ERROR = 500
        const val STATUS_NOT_DEBUG = 701
        const val STATUS_INJECT_FAILED = 702
    }

    /**
     * Null fields become fixed fallbacks: bundleid and url get a fallback text, body an empty map
     * and statusCode 0. timestamp defaults to construction time.
     */
    fun toMap(): Map<String, Any> {
        val map = hashMapOf<String, Any>()
        map["bundleid"] = bundleid ?: "获取失败"
        map["url"] = url ?: "获取失败"
        map["body"] = (body ?: hashMapOf<String, Any>())
        map["statusCode"] = statusCode ?: 0
        map["timestamp"] = timestamp
        return map
    }
}
