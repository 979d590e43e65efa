/*
 * A static facade that sends tag and log calls to one of four ILog singletons, chosen by an
 * integer type. setType only stores the type. Every later tag, useTag, i, d, e and reset call
 * first runs selectLogger, so a type change takes effect on the next call. Tag state is held by
 * the selected logger, not by this class. bindUserTag always goes to WBCrashLog whatever the type,
 * while flush reaches WBCrashLog only when the type is TYPE_WB_CRASH.
 */
package com.valmevio.logimpl

import android.webkit.WebView
import com.tencent.bugly.crashreport.CrashReport
import com.valmevio.logimpl.crashlog.BuglyCrashLog
import com.valmevio.logimpl.crashlog.WBCrashLog
import com.valmevio.logimpl.log.CollegeAndroidLog
import com.valmevio.logimpl.log.CollegeLogger
import com.valmevio.logimpl.log.ILog

/**
 * 学院log日志 API入口类
 *
 * Usage:
 * CollegeLogClient.tag("COLLEGE");
 * CollegeLogClient.useTag("COLLEGE").d("Hi, here√ this is a debug message!");
 * CollegeLogClient.useTag("COLLEGE").i("Hi, here√ this is a info message!");
 * CollegeLogClient.useTag("COLLEGE").e("Hi, here√ this is a error message!");
 */
class CollegeLogClient {

    companion object {

        const val TYPE_ANDROID = 1
        const val TYPE_COLLEGE_LOGGER = 2
        const val TYPE_BUGLY = 3
        const val TYPE_WB_CRASH = 4

        /**
         * Starts as TYPE_ANDROID, and any value outside 1..4 is later treated the same way by
         * selectLogger.
         */
        private var logType = TYPE_ANDROID

        private var logger: ILog = CollegeAndroidLog.instance

        /**
         * 选择logger实现类
         */
        private fun selectLogger() {
            // Reassigns the shared logger from logType on every call, so for example setType(7)
            // ends up using CollegeAndroidLog.
            when (logType) {
                TYPE_ANDROID -> logger = CollegeAndroidLog.instance
                TYPE_COLLEGE_LOGGER -> logger = CollegeLogger.instance
                TYPE_BUGLY ->
                    logger = BuglyCrashLog.getInstance()
                TYPE_WB_CRASH ->
                    logger = WBCrashLog.getInstance()
                else -> logger = CollegeAndroidLog.instance
            }
        }


        /**
         * 为 WebView 开启 Bugly 的 JavaScript 异常监控
         */
        @JvmStatic
        fun setCrashWeb(webView: WebView){
            CrashReport.setJavascriptMonitor(webView, true
            )

        }

        /**
         * Looks up the singleton by the reified class, which gives a typed instance without
         * reading logType; here it is only called with WBCrashLog.
         */
        inline private fun <reified T : ILog> createLogger(): T {

            val instance = when (T::class) {
                CollegeAndroidLog::class -> CollegeAndroidLog.instance
                CollegeLogger::class -> CollegeLogger.instance
                BuglyCrashLog::class -> BuglyCrashLog.getInstance()
                WBCrashLog::class -> WBCrashLog.getInstance()
                else -> CollegeAndroidLog.instance
            }

            return instance as T
        }

        /**
         * 设置log类型
         * @param logType 设定采用哪种Log器
         */
        @JvmStatic
        fun setType(logType: Int) {
            // Only stores the value; the logger itself is swapped the next time selectLogger runs.
            this.logType = logType
        }

        /**
         * 设置tag
         */
        @JvmStatic
        fun tag(tag: String) {

            selectLogger()
            logger.tag(tag)
        }

        /**
         * 使用临时 tag，调用 reset() 可恢复默认 tag
         */
        @JvmStatic
        fun useTag(tag: String): ILog {

            selectLogger()
            // For BuglyCrashLog and WBCrashLog the returned ILog is the same singleton, so chained
            // d, i or e calls use the temporary tag until reset or tag is called.
            return logger.useTag(tag)
        }

        @JvmStatic
        fun i(message: String, vararg args: Any): ILog {

            selectLogger()
            return logger.i(message, *args)
        }

        @JvmStatic
        fun d(message: String, vararg args: Any): ILog {

            selectLogger()
            return logger.d(message, *args)
        }

        @JvmStatic
        fun e(message: String, vararg args: Any): ILog {

            selectLogger()
            return logger.e(message, *args)
        }

        /**
         * 绑定用户信息到 WBCrashLog
         */
        @JvmStatic
        fun bindUserTag(userID: String){
            // Bypasses logType, so user info reaches WLog even while another logger is selected.
            createLogger<WBCrashLog>().bindUserTag(userID)
        }

        @JvmStatic
        fun flush(){
            // With any other type the call returns at once and nothing is flushed.
            if(logType != TYPE_WB_CRASH){
                return
            }
            createLogger<WBCrashLog>().flush()
        }

        /**
         * reset to default tag
         */
        @JvmStatic
        fun reset() {

            selectLogger()
            logger.reset()
        }
    }
}
