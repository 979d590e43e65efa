/*
 * Holds helpers for the upload code: a blocking HTTP GET, Gson serialisation, reading a string
 * from the app's manifest meta-data, and a check that a path names an existing regular file. Every
 * httpGet goes through one OkHttpClient. That client is built on first use with fixed timeouts and
 * the SSL factory and trust manager from HttpConfigUtil, then reused for all later calls.
 */
package com.dortefen.college.fileuploadimpl.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import com.google.gson.Gson
import com.valmevio.basekit.kit.basekit.BaseApplication
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object UploadUtil {

    private const val writeTimeout = 8000L
    private const val readTimeout = 6000L
    private const val connectTimeout = 6000L

    /**
     * Stays null until the first getOkHttpClient call, then holds the client that every request
     * reuses.
     */
    private var client: OkHttpClient? = null

    /**
     * Lazily builds the shared client.
     */
    private fun getOkHttpClient(): OkHttpClient {
        if (client == null) {
            val sslParams = HttpConfigUtil.getSslSocketFactory()
            client = OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager)
                .build()

        }
        return client!!
    }

    fun httpGet(
        url: String,
        headers: Map<String, String>,
        params: Map<String, String>
    ): Response? {
        var response: Response? = null
        val okHttpClient: OkHttpClient = getOkHttpClient()
        // HttpUrl.parse returns null for a URL it cannot parse. In that case no request is sent
        // and httpGet returns null.
        val urlBuilder = HttpUrl.parse(url)?.newBuilder()
        urlBuilder?.let {
            for ((k, v) in params) {
                it.addQueryParameter(k, v)
            }
            val request = Request.Builder().url(it.build())
                .headers(if (headers.isEmpty()) Headers.Builder().build() else Headers.of(headers))
                .get()
                .build()
            // execute blocks the calling thread until the response arrives and throws IOException
            // on a network failure. The caller receives the open Response and must close it.
            response = okHttpClient.newCall(request).execute()
        }
        return response
    }

    /**
     * json 格式化返回结果
     * @param gson
     * @param data
     */
    fun convertDataToJson(gson: Gson, data: Any): String {
        return gson.toJson(data)
    }

    fun getMetaDataFromApp(key: String): String? {
        var value: String? = null
        try {
            val packageManager: PackageManager = BaseApplication.getApplication().applicationContext.packageManager
            val appInfo: ApplicationInfo = packageManager.getApplicationInfo(
                BaseApplication.getApplication().applicationContext.packageName,
                PackageManager.GET_META_DATA
            )
            // metaData is null when the manifest declares no meta-data. getString gives null for a
            // missing key or a non-string value, so in each case the method returns null.
            value = appInfo.metaData?.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return value
    }

    fun isFileExist(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        // The isEmpty check above has already ruled out null, so the !! cannot throw here.
        val file = File(filePath!!)
        // A directory returns false even though it exists.
        return file.exists() && file.isFile
    }

}
