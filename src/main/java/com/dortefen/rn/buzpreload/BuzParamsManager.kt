/*
 * Keeps the registered dynamic-parameter getters and rewrites prefetch urls with their values.
 * Each business line registers getters under a prefix, stored as placeholders such as ${houseId}.
 * injectDynamicParams replaces every registered placeholder found in a url, then drops query
 * parameters whose placeholders are still unfilled.
 */
package com.dortefen.rn.buzpreload

import android.text.TextUtils
import java.util.Collections

object BuzParamsManager {
    /**
     * 动态参数值得通配格式${attuid}
     */
    private const val PARAM_PREFIX = "\${"
    private const val PARAM_SUFFIX = "}"

    /***
     * 动态参数map
     */
    private val valueGetters: MutableMap<String, ValueGetter> = Collections.synchronizedMap(HashMap<String, ValueGetter>())

    /**
     * 添加业务的动态数据map
     * @param buzPrefix    业务线的前缀
     * @param map          业务线的动态数据map
     */
    fun addBuzPreloadDynamicParams(buzPrefix: String?, map: Map<String, ValueGetter>?) {
        if (TextUtils.isEmpty(buzPrefix) || map == null) {
            return
        }
        for ((key, value) in map) {
            if (key != null && value != null) {
                // Prefix "house" and key "Id" give the placeholder ${houseId}. Registering the
                // same placeholder twice throws, and earlier keys of this map may already be
                // stored by then.
                val wrapKey = wrapParam(buzPrefix + key)
                if (valueGetters.containsKey(wrapKey)) {
                    throw IllegalArgumentException("重复注册:$wrapKey")
                }
                valueGetters[wrapKey] = value
            }
        }
    }

    /**
     * 注入业务动态参数
     * @param url    拼接动态参数后的结果
     */
    fun injectDynamicParams(url: String?): String? {
        if (url == null || url == "") {
            return url
        }
        var modifyUrl: String = url
        for ((key, dataGetter) in valueGetters) {
            if (modifyUrl.contains(key)) {
                // A null value becomes an empty string, so "id=${houseId}" turns into "id=" and is
                // kept rather than removed.
                val paramValue = dataGetter.get() ?: ""
                modifyUrl = modifyUrl.replace(key, paramValue, false)
            }
        }
        return removeNotConfigureParams(modifyUrl) //移除剩余的${}
    }

    /**
     * 如果url还有残留的参数，输出给rn的url值应该将参数去掉
     * @param url    处理后的url
     */
    fun removeNotConfigureParams(url: String?): String? {
        if (url == null || url == "") {
            return url
        }
        var modifyUrl = url
        if (modifyUrl.contains(PARAM_PREFIX)) {
            val urlAndParams = modifyUrl.split("?")
            // Only a url with exactly one "?" is cleaned; otherwise it is returned with its
            // placeholders intact. For example, "/list?id=7&c=${city}" becomes "/list?id=7", and
            // "/list?c=${city}" becomes "/list" once the trailing "?" is trimmed.
            if (urlAndParams.size != 2) {
                return modifyUrl
            }
            val params = urlAndParams[1].split("&")
            modifyUrl = urlAndParams[0]
            if (params.isNotEmpty()) {
                modifyUrl += "?"
                for (param in params) {
                    if (param.contains(PARAM_PREFIX)) {
                        continue
                    }
                    modifyUrl += "$param&"
                }
                if (modifyUrl.endsWith("&") || modifyUrl.endsWith("?")) {
                    modifyUrl = modifyUrl.substring(0, modifyUrl.length - 1)
                }
            }
        }
        return modifyUrl
    }

    /**
     * 参数转换成通配字符串
     * @param key    参数名称
     */
    private fun wrapParam(key: String?): String {
        return PARAM_PREFIX + key + PARAM_SUFFIX
    }
}
