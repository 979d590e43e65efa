/*
 * Supplies an auth token from an in-memory value backed by MMKV storage, and requests a new one
 * over HTTP only when both are empty. fetchToken, holding the instance lock, returns the stored
 * token or calls requestToken. requestToken posts an empty JSON object using a copy of the shared
 * Retrofit OkHttp client. On a successful response whose data field is a non-empty JSON primitive,
 * it stores that value through saveToken. isTokenExpired treats only the code "700" as expiry.
 */
package com.valmevio.wbnetwork.storage

import android.text.TextUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.valmevio.wbnetwork.engine.RetrofitBuilder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException

class TokenManager {
    companion object {

        /**
         * Because this lives in the companion object, every TokenManager instance shares this
         * value.
         */
        private var cachedToken: String = ""

        val instance: TokenManager = TokenManager()
            get() {
                return field
            }
    }

    fun getToken(): String {
        if (!TextUtils.isEmpty(cachedToken)) {
            return cachedToken
        }
        // A token read from MMKV is not copied into cachedToken, so each call reads storage again
        // until saveToken runs.
        return MMKV.defaultMMKV().getString("token","") ?: ""
    }

    fun saveToken(token: String) {
        // The lock is held so the memory value and the stored value are updated together.
        synchronized(this) {
            cachedToken = token
            MMKV.defaultMMKV().putString("token",token)
        }
    }

    @Throws(IOException::class)
    private fun requestToken(): Boolean {
        val url ="https://api.example/token/saas"
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)

        // Request body
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val reqBody = RequestBody.create(mediaType, JSONObject().toString())
        val request = requestBuilder.post(reqBody).build()

        // client
        val client: OkHttpClient = RetrofitBuilder.getInstance().okClient

        val okHttpBuilder = client.newBuilder()
        // Only the copied builder loses the interceptor at index 1, and the shared client keeps
        // its own list; if the copy has fewer than two interceptors, removeAt throws.
        okHttpBuilder.interceptors().removeAt(1)

        // The call runs synchronously on the caller's thread, and any IOException propagates out
        // through fetchToken.
        val response = okHttpBuilder.build().newCall(request).execute()
        try {
            if (!response.isSuccessful) {
                return false
            }

            val responseBody = response.body() ?: return false

            val bodyStr = responseBody.string()
            if (TextUtils.isEmpty(bodyStr)) {
                return false
            }

            // token
            val root = JsonParser().parse(bodyStr)
            val rootObject: JsonObject = root.asJsonObject


            rootObject.get("code").toString()

            val data = rootObject.get("data")
            if (data == null || !data.isJsonPrimitive) {
                return false
            }
            val token = data.asString // token

            if (TextUtils.isEmpty(token)) {
                return false
            }

            saveToken(token)

        } finally {
            // Closing the response here covers every early return and any parse exception.
            response.close()
        }
        return true

    }


    @Throws(IOException::class)
    fun fetchToken(): String {
        return synchronized(this) {
            // check the token from cache
            val token = getToken()
            if (!TextUtils.isEmpty(token)) {
                return@synchronized token
            }
            // no cached token, request a new one
            requestToken()
            // requestToken's boolean result is not checked, so a failed request makes fetchToken
            // return whatever getToken holds, which may be an empty string.
            return@synchronized getToken()
        }
    }

    fun isTokenExpired(code: String): Boolean {
        if (code == "700"){
            return true
        } else {
            return false
        }
    }

}
