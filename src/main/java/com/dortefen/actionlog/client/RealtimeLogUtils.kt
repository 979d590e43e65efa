/*
 * Builds real-time action log records from caller parameters and routes each one either to the
 * real-time uploader or to the regular controller. The entry points differ only in how the extra
 * map is built and which defaults fill cate and request, and every one of them ends in
 * writeLocalActionLog. That method adds source-id fields and the spm and utm_source jump fields to
 * the map, then obtains, fills and prepares an ActionLogData. It posts the record to
 * RealTimeReportController when ActionLogSetting enables real-time reporting, and otherwise passes
 * it to ActionLogController.write.
 */
package com.dortefen.actionlog.client

import android.content.Context
import android.text.TextUtils
import com.dortefen.actionlog.client.ActionLogController.ActionLogData
import com.dortefen.actionlog.utils.ActionLogSetting
import com.dortefen.actionlog.utils.LogPrinter
import org.json.JSONException
import org.json.JSONObject

object RealtimeLogUtils {
    private fun getJumpExtra(context: Context, myMap: HashMap<String, Any>) {
        try {
            // Each stored value is used only while its expiry timestamp lies in the future;
            // otherwise an empty string is written so the key is still present.
            if (ActionLogSetting.getHeaderInfo().getDspSpmExpire(context) - System.currentTimeMillis() > 0L) {
                myMap["spm"] = ActionLogSetting.getHeaderInfo().getDspSpm(context)
            } else {
                myMap["spm"] = ""
            }
            if (ActionLogSetting.getHeaderInfo().getDspUtmExpire(context) - System.currentTimeMillis() > 0L) {
                myMap["utm_source"] = ActionLogSetting.getHeaderInfo().getDspUtm(context)
            } else {
                myMap["utm_source"] = ""
            }
        } catch (e: Exception) {
            LogPrinter.debug("getJumpExtra", "-error", e)
        }
    }

    /**
     * 实时日志，参数是map方式
     * @param context
     * @param pagetype
     * @param actiontype
     * @param map
     * @param params
     */
    fun writeActionLogNCWithMap(
        context: Context?,
        pagetype: String?,
        actiontype: String?,
        map: HashMap<String, Any>?,
        vararg params: String?
    ) {
        // This variant fixes cate to "-", and writeActionLogWithMap in turn fixes request to "-".
        writeActionLogWithMap(context, pagetype, actiontype, "-", map, *params)
    }

    /**
     * 实时日志，参数是map方式
     * @param context
     * @param pagetype
     * @param actiontype
     * @param cate
     * @param map
     * @param params
     */
    fun writeActionLogWithMap(
        context: Context?,
        pagetype: String?,
        actiontype: String?,
        cate: String?,
        map: HashMap<String, Any>?,
        vararg params: String?
    ) {
        writeLocalActionLog(context, pagetype, actiontype, cate, "-", map, *params)
    }

    /**
     * 实时日志，参数是sidDict 改造一下，依然走map方式
     * @param context
     * @param pagetype
     * @param actiontype
     * @param cate
     * @param sidDict
     * @param params
     */
    fun writeActionLogWithSid(
        context: Context?,
        pagetype: String?,
        actiontype: String?,
        cate: String?,
        sidDict: String,
        vararg params: String?
    ) {
        val myMap = HashMap<String, Any>()
        // Example: "{\"a\":1}" is stored as a JSONObject, "abc" fails to parse and is stored as
        // the raw string, and an empty value becomes an empty JSONObject.
        if (!TextUtils.isEmpty(sidDict)) {
            try {
                myMap["sidDict"] = JSONObject(sidDict)
            } catch (e: JSONException) {
                myMap["sidDict"] = sidDict
            }
        } else {
            myMap["sidDict"] = JSONObject()
        }
        writeLocalActionLog(context, pagetype, actiontype, cate, "-", myMap, *params)
    }

    /**
     * 实时日志方法入口
     * @param context
     * @param pagetype
     * @param actiontype
     * @param cate
     * @param request
     * @param map
     * @param params
     */
    fun writeLocalActionLog(
        context: Context?,
        pagetype: String?,
        actiontype: String?,
        cate: String? = "-",
        request: String? = "-",
        map: HashMap<String, Any>? = null,
        vararg params: String?
    ) {
        // With a null context the log is dropped without any message.
        if (context != null) {
            // A map passed in by the caller is modified in place instead of being copied.
            val myMap = map ?: HashMap()
            SourceID.actionLogMap(context, myMap)
            getJumpExtra(context, myMap)
            val application = context.applicationContext
            if (application != null) {
                val logData = ActionLogData.obtain()
                logData.fill(application, pagetype, actiontype, cate, request, myMap, *params)
                // The record is prepared before being handed off, so both destinations receive it
                // in the same state.
                logData.prepare()
                if (ActionLogSetting.getEnableRealTimeReport()) {
                    RealTimeReportController.instance.post(logData)
                } else {
                    ActionLogController.getInstance().write(logData)
                }
            }
        }
    }
}
