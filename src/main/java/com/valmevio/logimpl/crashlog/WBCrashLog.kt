/*
 * Routes ILog calls to WLog as one process-wide instance, always writing under currentTag and
 * category WLOG_CATE_DEFAULT. init builds a WLogConfig whose debug logging follows the
 * ConfigStorage debug flag, then initializes WLog with the application. bindUserTag passes the
 * user string to WLog unchanged. flush forwards to WLog.flush, which CollegeLogClient calls only
 * when the type is TYPE_WB_CRASH. Tag handling matches BuglyCrashLog: tag sets both the default
 * and current tags, and reset restores the default.
 */
package com.valmevio.logimpl.crashlog

import android.text.TextUtils
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.cofigkit.kit.ConfigStorage
import com.valmevio.logimpl.log.ILog
import com.dortefen.wblog.WLog
import com.dortefen.wblog.WLogConfig

/**
 * 基于 WLog 的崩溃日志实现
 */
internal class WBCrashLog private constructor() : ICrashLog, ILog {

    private var defaultTag = "COLLEGE"

    private var currentTag = "COLLEGE"

    companion object {

        private val instance: WBCrashLog = WBCrashLog()

        @JvmStatic
        fun getInstance(): WBCrashLog {
            return instance
        }
    }

    override fun init() {

        val logConfig: WLogConfig = WLogConfig.Builder().setDebugLogEnable(ConfigStorage.getInstance().getIsDebug()).build()

        WLog.init(BaseApplication.getApplication(), logConfig)
    }

    override fun bindUserTag(userInfo: String){

        // 透明传值
        WLog.saveUserInfo(userInfo)
    }

    override fun config() {

    }

    override fun reset() {
        // Falls back to "COLLEGE" when the default is empty, for example after tag("").
        currentTag = if (TextUtils.isEmpty(defaultTag)) "COLLEGE" else defaultTag
    }

    override fun tag(tag: String) {

        defaultTag = tag
        currentTag = tag
    }

    /**
     * Only currentTag changes here, so reset later brings back the tag given to tag().
     */
    override fun useTag(tag: String): ILog {
        currentTag = tag
        return this
    }

    override fun d(message: String, vararg args: Any): ILog {

        // message is used as a format pattern only when args are given. With no args it is logged
        // as is.
        val printMessage: String? = if (args.isEmpty()) message else String.format(message, *args)
        // For example, d("n=%s", "x") writes "n=x" under the current tag, and with no args a
        // literal "%" is kept as is.
        WLog.d(currentTag, WLog.WLOG_CATE_DEFAULT, printMessage)

        return this
    }

    override fun i(message: String, vararg args: Any): ILog {

        val printMessage: String? = if (args.isEmpty()) message else String.format(message, *args)
        WLog.i(currentTag, WLog.WLOG_CATE_DEFAULT, printMessage)

        return this
    }

    override fun e(message: String, vararg args: Any): ILog {

        val printMessage: String? = if (args.isEmpty()) message else String.format(message, *args)
        WLog.e(currentTag, WLog.WLOG_CATE_DEFAULT, printMessage)

        return this
    }

    override fun flush() {


        WLog.flush()
    }
}
