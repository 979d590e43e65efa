/*
 * Fetches upgraded agreement info, mapping the app package name to an agreement code and turning
 * any error or exception into null. cancel stops running calls whose request tag equals tag when a
 * client is set, then empties appName. After that, every lookup falls back to the default code.
 */
package com.wb.college.privacyimpl.lib.reposityImpl

import arrow.core.Either
import com.wb.college.privacyimpl.lib.interfaces.PrivacyAlterRequest
import com.wb.college.privacyimpl.lib.model.PrivacyAlterInfo
import com.valmevio.wbnetwork.engine.RetroFactory
import okhttp3.OkHttpClient

class PrivacyAlertResponsibility {
    private var client: OkHttpClient? = null
    private val tag = "privacyAlert"
    val appName = HashMap<String, String>()

    init {
        appName["com.dortefen.mis.android.yiqi"] = "yqkt"
        appName["com.dortefen.xiaoqitong"] = "xiaoqi"
        appName["com.dortefen.jiuyetong"] = "rcsc002"
    }

    fun cancel() {
        if (client != null) {
            client!!.dispatcher().runningCalls().forEach {
                if (it.request().tag() == tag) {
                    it.cancel()
                }
            }
            client = null
        }
        appName.clear()
    }

    suspend fun getPrivacyProtocolInfo(packageName: String, version: Int): PrivacyAlterInfo? {
        try {
            // Example: "com.dortefen.xiaoqitong" gives "xiaoqi-upgrade_agreement-android"; unknown
            // packages fall back to "yqkt".
            val code = "${appName[packageName] ?: "yqkt"}-upgrade_agreement-android"
            // 新请求
            val request = RetroFactory.create(PrivacyAlterRequest::class.java)!!
            val response = request.getData(code, version)
            return when (response) {
                is Either.Left -> {
                    // The error is discarded; callers only see null.
                    response.value.toString()
                    null
                }
                is Either.Right -> {
                    response.value
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from the not-null assertion on create, also yields
            // null, so callers cannot tell a failure from no data.
            return null
        }
    }
}
