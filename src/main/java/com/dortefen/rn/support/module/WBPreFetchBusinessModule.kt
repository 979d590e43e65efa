/*
 * A React Native module whose two JS-callable methods build a PrefetchBean and pass it, together
 * with the JS callback, to the page trigger's prefetchBuz. prefetchData sets only the url.
 * prefetchDataAtDebug also reads optional headers, type, method and params from a JS map,
 * flattening the nested maps into string maps through convertReadableMapToStringMap and
 * joinReadableArray. When getPageRNTrigger returns null the request is dropped and the callback is
 * never invoked.
 */
package com.dortefen.rn.support.module

import android.text.TextUtils
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.dortefen.rn.base.ReactApplicationContextWrapper
import com.dortefen.rn.base.WubaReactContextBaseJavaModule
import com.dortefen.rn.strategy.PrefetchBean

/**
 * 预请求数据 原生module
 */
class WBPreFetchBusinessModule(reactContext: ReactApplicationContextWrapper?) : WubaReactContextBaseJavaModule(reactContext) {

    /**
     * Keys read from the map passed to prefetchDataAtDebug.
     */
    companion object {
        private const val KEY_MAP_URL = "url"
        private const val KEY_MAP_HEADERS = "headers"
        private const val KEY_MAP_TYPE = "type"
        private const val KEY_MAP_METHOD = "method"
        private const val KEY_MAP_PARAMS = "params"

    }

    /**
     * 预请求接⼊调⽤者
     *
     * @param url
     * js端传过来的url
     * @param callBack
     * 预请求完成回调
     */
    @ReactMethod
    fun prefetchData(url: String?, callBack: Callback?) {
        val prefetchBean = PrefetchBean()
        prefetchBean.url = url
        val pageRNTrigger = getPageRNTrigger()
        // Without a trigger nothing is sent and callBack is never called.
        if (pageRNTrigger != null) {
            pageRNTrigger.prefetchBuz(prefetchBean, callBack)
        }
    }

    @ReactMethod
    fun prefetchDataAtDebug(map: ReadableMap, callBack: Callback?) {
        val url = map.getString(KEY_MAP_URL)
        // A null or empty url ends the call without invoking the callback.
        if (url.isNullOrEmpty()) {
            return
        }
        val prefetchBean = PrefetchBean()
        prefetchBean.url = url
        // Each optional field is set only when its key is present; absent keys leave the bean's
        // defaults.
        if (map.hasKey(KEY_MAP_HEADERS)) {
            val headersMap: ReadableMap = map.getMap(KEY_MAP_HEADERS)
            prefetchBean.headers = convertReadableMapToStringMap(headersMap)
        }
        if (map.hasKey(KEY_MAP_TYPE)) {
            prefetchBean.type = (map.getString(KEY_MAP_TYPE))
        }
        if (map.hasKey(KEY_MAP_METHOD)) {
            prefetchBean.method = (map.getString(KEY_MAP_METHOD))
        }
        if (map.hasKey(KEY_MAP_PARAMS)) {
            val paramsMap: ReadableMap = map.getMap(KEY_MAP_PARAMS)
            prefetchBean.params = convertReadableMapToStringMap(paramsMap)
        }
        val pageRNTrigger = getPageRNTrigger()
        if (pageRNTrigger != null) {
            pageRNTrigger.prefetchBuz(prefetchBean, callBack)
        }
    }

    /**
     * Example: {a: ["x","y"], b: null, c: "v"} becomes {a: "x,y", c: "v"}, because b turns into an
     * empty string and is dropped.
     */
    private fun convertReadableMapToStringMap(readableMap: ReadableMap): Map<String, String> {
        var hashMap = readableMap.toHashMap()
        var resultMap: MutableMap<String, String> = LinkedHashMap()
        for (entry in hashMap.entries) {
            val key = entry.key
            var value = entry.value

            // Lists are re-read from the original ReadableMap as a ReadableArray and comma-joined;
            // any other value uses toString, and null becomes "".
            var valueString: String = if (value is List<*>) {
                joinReadableArray(readableMap.getArray(key))
            } else {
                value?.toString() ?: ""
            }

            // Empty strings are skipped, so such keys are absent from the result rather than
            // mapped to "".
            if (!TextUtils.isEmpty(valueString)) {
                resultMap[key] = valueString
            }
        }

        // toMap returns a read-only copy of the collected entries.
        return resultMap.toMap()
    }

    /**
     * Null elements are skipped, so ["a", null, "b"] joins to "a,b", and an empty or all-null
     * array gives "".
     */
    private fun joinReadableArray(readableArray: ReadableArray): String {
        val sb = StringBuilder()
        val size = readableArray.size()
        for (i in 0 until size) {
            val value = readableArray.getString(i)
            if (value != null) {
                sb.append(value.toString())
                sb.append(",")
            }
        }
        // A non-empty builder always ends with the separator appended after its last value.
        if (sb.length > 0) {
            // 去掉最后一个逗号
            return sb.subSequence(0, sb.length - 1).toString()
        }
        return ""
    }

}
