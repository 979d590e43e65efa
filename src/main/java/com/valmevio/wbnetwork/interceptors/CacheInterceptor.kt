/*
 * Chooses a cache strategy for each OkHttp request from its "college-cache" header, then decides
 * whether to answer from cache, from the network, or fail. intercept first derives the strategy
 * and asks getCachedResponse for a stored reply. It returns that reply in cache-first and
 * cache-only modes, and otherwise proceeds down the chain. A network failure falls back to the
 * stored reply only in network-failed-cache mode.
 */
package com.valmevio.wbnetwork.interceptors

import com.valmevio.wbnetwork.cache.CacheStrategy
import com.valmevio.wbnetwork.cache.CacheType
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class CacheInterceptor : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cacheStrategy = getCacheStrategy(request)
        
        // 尝试从缓存获取
        val cachedResponse = getCachedResponse(request, cacheStrategy)
        if (cachedResponse != null && shouldReturnCached(cacheStrategy)) {
            return cachedResponse
        }
        
        // 如果没有缓存且缓存策略为仅使用缓存，抛出异常
        if (cachedResponse == null && cacheStrategy.cacheType == CacheType.ONLY_CACHE) {
            // Cache-only mode with nothing stored surfaces as an IOException, the exception type
            // OkHttp callers already handle.
            throw IOException("no cache can use")
        }
        
        // 从网络获取
        return try {
            val networkResponse = chain.proceed(request)
            
            // 保存到缓存
            if (cacheStrategy.cacheType != CacheType.ONLY_NETWORK) {
                saveResponse(networkResponse, request)
            }
            
            networkResponse
        } catch (e: Exception) {
            // 网络请求失败
            if (cacheStrategy.cacheType == CacheType.NETWORK_FAILED_CACHED && cachedResponse != null) {
                cachedResponse
            } else {
                // Any exception from the chain, not only IOException, is rewrapped as an
                // IOException that keeps the original as its cause.
                throw IOException("get the response failure", e)
            }
        }
    }
    
    private fun saveResponse(networkResponse: Response, request: Request) {
    }
    
    private fun getCacheStrategy(request: Request): CacheStrategy {
        val cacheControl = request.header("college-cache")
        
        return if (cacheControl.isNullOrEmpty()) {
            CacheStrategy(CacheType.ONLY_NETWORK, -1)
        } else {
            // A non-empty value that matches none of these, for example "max-age", falls to
            // NETWORK_AND_SAVE. Every strategy here passes -1 as its second argument.
            when (cacheControl) {
                "no-cache" -> CacheStrategy(CacheType.ONLY_NETWORK, -1)
                "only-cache" -> CacheStrategy(CacheType.ONLY_CACHE, -1)
                "network-failed-cache" -> CacheStrategy(CacheType.NETWORK_FAILED_CACHED, -1)
                "cached-failed-network" -> CacheStrategy(CacheType.CACHE_FAILED_NETWORK, -1)
                else -> CacheStrategy(CacheType.NETWORK_AND_SAVE, -1)
            }
        }
    }
    
    private fun getCachedResponse(request: Request, cacheStrategy: CacheStrategy): Response? {
        // Network-only and network-and-save skip the lookup, so these modes always go to the
        // network.
        return if (matchesAnyCacheType(cacheStrategy, CacheType.ONLY_NETWORK, CacheType.NETWORK_AND_SAVE)) {
            null
        } else {
            loadCachedResponse(request, cacheStrategy)
        }
    }
    
    private fun matchesAnyCacheType(cacheStrategy: CacheStrategy, vararg cacheType: CacheType): Boolean {
        return cacheType.any { it == cacheStrategy.cacheType }
    }
    
    private fun loadCachedResponse(request: Request, cacheStrategy: CacheStrategy): Response? {
        return null
    }
    
    private fun shouldReturnCached(cacheStrategy: CacheStrategy): Boolean {
        return cacheStrategy.cacheType == CacheType.CACHE_FAILED_NETWORK || 
               cacheStrategy.cacheType == CacheType.ONLY_CACHE
    }
}
