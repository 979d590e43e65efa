package com.valmevio.collegernimpl.lib.utils

import android.net.Uri
import android.text.TextUtils

class RNDebugAddressValid(private var ipAddress: String) {
    private
    val isHttpsUrl: Boolean
        get() {
            if (TextUtils.isEmpty(ipAddress))
                return false

            val url = Uri.parse(ipAddress)
            // 协议头
            val schema = url.scheme

            if (TextUtils.isEmpty(schema))
                return false

            // Returns true only when the parsed URI scheme is exactly "https"; an empty address or
            // a missing scheme returns false first.
            return if (schema.equals("https", ignoreCase = false) || schema.equals("https", ignoreCase = false)) true else false
        }

    private val isIpAddress: Boolean
        get() {
            val regex = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$"
            // Only the host before the first colon is matched, so the port never affects this
            // check.
            return regex.toRegex().matches(ipAddress.substringBefore(":"))
        }


    private fun isDebugPort(port: Int): Boolean {
        return port == 8081
    }

    fun modifyCorrectAddress(): String {
        val  urlInfos = ipAddress.split(":")
        if (!isIpAddress) {
            return "127.0.0.1:8081"
        }

        if (urlInfos.size > 1) {
            if (isDebugPort(urlInfos[1].toIntOrNull() ?: return "127.0.0.1:8081")) {
                return ipAddress
            }
            val debugAddress = StringBuilder(urlInfos[0])
            return debugAddress.toString()
        }

        return ipAddress
    }
}
