/*
 * Turns a jump-protocol string into JumpProtocolParams. A string starting with "{" is read as
 * JSON; any other non-empty string is read as a URI, and its "data" query parameter carries the
 * JSON. Both paths deserialize through GsonUtil with the same generic type.
 */
package com.valmevio.collegernimpl.lib.jump

import android.net.Uri
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.valmevio.collegernimpl.lib.model.JumpProtocolParams
import com.valmevio.collegernimpl.lib.model.RouterControl
import com.valmevio.collegernimpl.lib.model.RouterUiConfig
import com.valmevio.utilimpl.lib.utils.GsonUtil
import kotlin.jvm.JvmStatic

/**
 * @Desc 解析传递过来的跳转协议（json 串或 uri）
 */
open class JumpProtocolParse {
    companion object {

        @JvmStatic
        fun parseJumpProtocol(protocol: String): JumpProtocolParams<RouterUiConfig, RouterControl>? {
            // Null or empty input returns null before either parser runs.
            if (TextUtils.isEmpty(protocol)) {
                return null
            }
            // The check is on the first character only, so " {...}" with leading whitespace takes
            // the URI branch.
            return if (protocol.startsWith("{")) {
                parseJsonProtocol(protocol)
            } else {
                parseUriProtocol(protocol)
            }
        }

        // 协议参数放在 uri 的 data 查询参数中
        private fun parseUriProtocol(protocol: String): JumpProtocolParams<RouterUiConfig, RouterControl>? {
            val uri = Uri.parse(protocol)
            val scheme = uri.scheme
            // A string without a scheme, such as "page/detail", yields null.
            if (TextUtils.isEmpty(scheme)) {
                return null
            }

            val path = uri.path ?: ""
            if (TextUtils.isEmpty(scheme)) {
                return null
            }

            val paths = path.split("/") ?: listOf()

            // A URI without a data parameter passes an empty string to the JSON parser.
            val queryParam = uri.getQueryParameter("data") ?: ""

            var jumpUriProtocol: JumpProtocolParams<RouterUiConfig, RouterControl>? = JumpProtocolParams()
            // The anonymous TypeToken subclass keeps the generic arguments at runtime, so Gson can
            // fill setting and control with their concrete types.
            jumpUriProtocol = GsonUtil.fromJson(queryParam, object : TypeToken<JumpProtocolParams<RouterUiConfig, RouterControl>>() {}.type)

            return jumpUriProtocol
        }

        private fun parseJsonProtocol(protocol: String): JumpProtocolParams<RouterUiConfig, RouterControl>? {
            val type = object : TypeToken<JumpProtocolParams<RouterUiConfig, RouterControl>>() {}.type
            return GsonUtil.fromJson(protocol, type)
        }
    }
}
