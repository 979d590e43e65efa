/*
 * Marks IM custom messages (content type 1) by adding target "im" and action "chatList" to their
 * JSON content, then consumes them so later handlers never see them; other types pass on.
 */
package com.valmevio.pushimpl.lib.messageintercept

import android.text.TextUtils
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dortefen.wbpush.Push

/**
 * IMPushMsgHandler
 * 消息content类型 content_type == 1, IM自定义消息
 * 处理时在content中加入 target 与 action 字段
 */
class IMPushMsgHandler : AbsMsgHandler() {
    override fun process(pushMessage: Push.PushMessage): Boolean {
        var returned = false
        if (pushMessage.messageContentType == 1) {
            val content = pushMessage.messageContent
            if (TextUtils.isEmpty(content)) {
                // Empty content is consumed unchanged.
                return true
            }
            try {
                // Content that is invalid JSON or not a JSON object throws; the catch leaves the
                // content unchanged, but the message is still consumed.
                val jsonObject =
                    JsonParser().parse(content) as JsonObject?
                jsonObject?.addProperty("target", "im")
                jsonObject?.addProperty("action", "chatList")
                if (jsonObject != null) {
                    pushMessage.messageContent = jsonObject.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            returned = true
        }
        Log.d("Handler", "im push msg handler")
        return returned
    }
}
