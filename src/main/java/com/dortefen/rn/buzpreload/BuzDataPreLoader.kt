/*
 * Runs the prefetch requests in a bundle's manifest and answers React Native callbacks with their
 * results. In responseCache a url is absent (never requested), mapped to null (in flight) or
 * mapped to a result map (finished, success or error). prefetch answers from the cache, queues
 * behind an in-flight request, or starts one through requestPrefetch. deliverResponse stores the
 * result and answers each queued callback once.
 */
package com.dortefen.rn.buzpreload

import android.text.TextUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.dortefen.commoncode.network.Request
import com.dortefen.rn.common.log.WubaRNLogger
import com.dortefen.rn.net.WubaRNNetCenter
import com.dortefen.rn.strategy.ManifestFileManager
import com.dortefen.rn.strategy.PrefetchBean
import com.dortefen.rn.switcher.RNDebugSwitcher
import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/***
 * BuzDataResponse.body：具体结果
 * BuzDataResponse.url：请求的url
 * BuzDataResponse.bundleid：当前请求对应的bundleid
 * BuzDataResponse.statusCode：请求状态，200成功，500失败，701表示RN没有获取debug模式
 */
class BuzDataPreLoader {

    companion object {
        private const val methodGet = "GET"
        private const val methodPost = "POST"
    }

    //url的结果map
    private val responseCache = HashMap<String, Map<String, Any>?>()

    //等待url请求结果的回调
    private val pendingCallbacks = HashMap<String, ArrayList<Callback>>()
    /**
     * Lets release cancel every request at once; after that, it unsubscribes any later addition
     * immediately.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * 开始请求预加载的接口
     */
    fun startBuzRequests(bundleId: String?) {
        bundleId ?: return
        // Starts every manifest entry with a non-empty url, loading the manifest on the io
        // scheduler; unlike prefetch, this path skips the debug check.
        subscriptions.add(ManifestFileManager.getManifest(bundleId)
            .subscribeOn(Schedulers.io())
            .flatMap { wubaRNManifestFile ->
                Observable.from(
                    if (wubaRNManifestFile?.prefetchs == null) emptyList<PrefetchBean>() else wubaRNManifestFile.prefetchs
                )
            }
            .filter { prefetchBean -> !TextUtils.isEmpty(prefetchBean.url) }
            .subscribe({ prefetchBean -> requestPrefetch(bundleId, prefetchBean) }, {
                WubaRNLogger.e("getManifest失败: $it")
            }))
    }

    /**
     * 根据内容bean请求改接口
     * 如果该接口已经请求过了，则返回结果，
     * 如果未请求，则找到该接口调起请求
     * @param prefetchBean     请求信息
     * @param callback         该接口的结果回调
     * @param bundleId         对应的bundleid
     */
    fun prefetch(prefetchBean: PrefetchBean?, callback: Callback?, bundleId: String?) {
        prefetchBean ?: return
        val url = prefetchBean.url
        if (url.isNullOrEmpty() || callback == null) return
        synchronized(this) {
            // A cached error is answered like a success, so a failed url is not retried until
            // release.
            if (responseCache.containsKey(url)) {
                if (responseCache[url] == null) {
                    addCallback(url, callback) //已经请求了该接口，等待请求结果
                } else {
                    callback(Arguments.makeNativeMap(responseCache[url]))
                }
                return
            }
        }
        //非debug模式不发起请求，直接返回701
        if (!RNDebugSwitcher.getInstance().isDebug()) {
            // Outside debug mode this 701 answer is neither cached nor followed by a request.
            callback(Arguments.makeNativeMap(
                BuzDataResponse(
                    bundleId, url, null, BuzDataResponse.STATUS_NOT_DEBUG
                ).toMap()
            ))
            return
        }
        // Queued before the request starts, so a result delivered synchronously still reaches this
        // callback.
        addCallback(url, callback)
        requestPrefetch(bundleId, prefetchBean)
    }

    @Synchronized
    private fun addCallback(url: String, callback: Callback) {
        if (pendingCallbacks[url] == null) {
            pendingCallbacks[url] = ArrayList()
        }
        pendingCallbacks[url]?.add(callback)
    }

    /**
     * Results are keyed by the configured url with its placeholders, not by the injected one:
     * "/list?id=${houseId}" is cached under that text while "/list?id=7" is fetched.
     */
    private fun requestPrefetch(bundleId: String?, prefetchBean: PrefetchBean) {
        val url = prefetchBean.url
        val realRequestUrl = BuzParamsManager.injectDynamicParams(url)
        if (realRequestUrl == null) {
            deliverResponse(url, BuzDataResponse(
                bundleId, url, null, BuzDataResponse.STATUS_INJECT_FAILED
            ))
            return
        }
        synchronized(this) {
            // Marked in flight first, so concurrent prefetch calls queue instead of starting a
            // duplicate request.
            responseCache[url] = null
        }
        // Any method but POST, compared case-insensitively and including null, becomes GET.
        val httpMethod =
            if (methodPost.equals(prefetchBean.method, ignoreCase = true)) Request.Method.POST else Request.Method.GET
        var observable: Observable<Map<String, Any>>? = null
        if (prefetchBean.type == "encrypt") { //如果加密，调用加密
            if (BuzDataLoaderManager.goldenShieldDataLoader == null) {
                WubaRNLogger.e("BuzDataLoader.goldenShieldDataLoader should not be null")
            }
            if (BuzDataLoaderManager.goldenShieldDataLoader != null) {
                observable = BuzDataLoaderManager.goldenShieldDataLoader?.createLoaderObservable(
                    realRequestUrl, httpMethod, prefetchBean.headers, prefetchBean.params
                )
            }
        } else {
            observable = WubaRNNetCenter.requestUrl(realRequestUrl, httpMethod, prefetchBean)
        }
        // With no observable, an error result is delivered so queued callbacks are answered.
        if (observable != null) {
            // Both outcomes end the in-flight state; a success is stored with status 200.
            subscriptions.add(observable.subscribe({ map ->
                deliverResponse(url, BuzDataResponse(
                    bundleId, url, map, 200
                ))
            }, {
                deliverResponse(url, BuzDataResponse(
                    bundleId, url, null, BuzDataResponse.STATUS_ERROR
                ))
            }))
        } else {
            deliverResponse(url, BuzDataResponse(
                bundleId, url, null, BuzDataResponse.STATUS_ERROR
            ))
        }
    }

    @Synchronized
    private fun deliverResponse(url: String, value: BuzDataResponse) {
        // Callbacks run while the instance lock is held, and each gets its own native map built
        // from the stored map.
        responseCache[url] = value.toMap()
        val callbacks = pendingCallbacks[url] ?: return
        for (callback in callbacks) {
            callback?.invoke(Arguments.makeNativeMap(responseCache[url]))
        }
        // Later callers for this url are then answered from responseCache.
        pendingCallbacks.remove(url)
    }

    fun release() {
        subscriptions.unsubscribe()
        synchronized(this) {
            responseCache.clear()
            pendingCallbacks.clear()
        }
    }

}
