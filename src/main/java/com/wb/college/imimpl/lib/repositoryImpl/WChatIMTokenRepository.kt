/*
 * Returns the IM token response, reusing a cached copy from WChatIMTokenStorage when one is still
 * valid and otherwise fetching it over the network. getRealToken turns the callback-based
 * JsonRequest into a suspending call. getIMToken blocks on that call and parses the reply. After
 * every network fetch it writes the result back to storage, so the next call can be served from
 * the cache.
 */
package com.wb.college.imimpl.lib.repositoryImpl

import com.android.gmacs.downloader.oneshot.RequestManager
import com.android.gmacs.downloader.oneshot.networkutil.JsonRequest
import com.android.gmacs.downloader.oneshot.networkutil.RequestCallback
import com.google.gson.reflect.TypeToken
import com.wb.college.imimpl.lib.interfaces.IIMTokenRepository
import com.wb.college.imimpl.lib.interfaces.IIMTokenStorage
import com.wb.college.imimpl.lib.model.CollegeIMInfo
import com.wb.college.imimpl.lib.model.CollegeResponseBean
import com.valmevio.utilimpl.cookie.CookieProcess
import com.valmevio.utilimpl.lib.utils.GsonUtil
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class WChatIMTokenRepository : IIMTokenRepository {
    private val storage: IIMTokenStorage<CollegeIMInfo> = WChatIMTokenStorage()

    /**
     * Suspends until the request callback fires. Success resumes with the raw response body, and
     * error resumes by throwing IllegalStateException. The URL is read from a system property,
     * with a built-in default.
     */
    suspend fun getRealToken() = suspendCoroutine<String> { continuation ->
        val jsonRequest = JsonRequest(
            0,
            System.getProperty("jiuyetong.imtoken", "https://dxim.company.example/iminfo/getIMInfo/?dximBusiness=1002"),
            "dximBusiness=1002",
            object : RequestCallback() {
                override fun onErrorCallback(errorMessage: String) {
                    continuation.resumeWithException(IllegalStateException("获取数据失败"))
                }

                override fun onSuccessCallback(result: String) {
                    continuation.resume(result)
                }
            }
        )

        // Forward the stored cookies as a single Cookie header
        val cookieMap = CookieProcess.getInstance().getCookie("demo.example:443")
        // Builds "name=value;" pairs, so cookies a=1 and b=2 become "a=1;b=2;".
        var cookieStr = StringBuilder()
        cookieMap.forEach {
            cookieStr.append(it.key).append("=").append(it.value.get("value")).append(";")
        }
        jsonRequest.setHeaders("Cookie", cookieStr.toString())

        // The request is posted only after the Cookie header is set. The coroutine stays suspended
        // until one of the callbacks runs.
        RequestManager.getInstance().postRequest(
            jsonRequest
        )
    }

    @Throws(InterruptedException::class)
    override fun getIMToken(): CollegeResponseBean<CollegeIMInfo> {
        // runBlocking holds the calling thread until the cached bean is read or the network call
        // finishes. An error from getRealToken propagates out of this method.
        return runBlocking {
            val storageBean = storage.getIMTokenFromStorage()
            if (storageBean != null) {
                storageBean
            } else {
                val response = getRealToken()
                val type = object : TypeToken<CollegeResponseBean<CollegeIMInfo>>() {}.type
                // The !! throws if the response cannot be parsed into a bean.
                val beanData = GsonUtil.fromJson<CollegeResponseBean<CollegeIMInfo>>(response, type)!!
                // A code other than 200 clears the cache instead of saving. The raw string is
                // stored, so the cache parses it again on every read.
                storage.storageIMToken(beanData.code == 200, response)
                beanData
            }
        }
    }
}
