/*
 * Adapts Bugly crash reporting to the ILog, ICrashLog and ILogSensitiveInfo contracts as one
 * process-wide instance. init builds a Bugly strategy: uploads are allowed only from the main
 * process, the report delay comes from LogConfig, and the device model is replaced by a
 * placeholder. It then starts Bugly with the app id and debug flag from ConfigStorage. Log calls
 * format the message and write it through BuglyLog under currentTag. tag sets both the default and
 * current tags, useTag changes only the current one, and reset restores the default.
 */
package com.valmevio.logimpl.crashlog

import android.content.Context
import android.text.TextUtils
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.cofigkit.kit.ConfigStorage
import com.valmevio.logimpl.config.LogConfig
import com.valmevio.logimpl.log.ILog
import com.dortefen.androidcomponent.util.ProcessUtil

internal class BuglyCrashLog private constructor() : ICrashLog, ILog, ILogSensitiveInfo {

    private var defaultTag = "COLLEGE"

    private var currentTag = "COLLEGE"

    companion object {

        private val instance: BuglyCrashLog = BuglyCrashLog()

        @JvmStatic
        fun getInstance(): BuglyCrashLog {
            return instance
        }
    }

    override fun init() {

        val packageName = BaseApplication.getApplication().packageName
        val processName: String? = ProcessUtil.getCruProcessName(BaseApplication.getApplication())
        val strategy = CrashReport.UserStrategy(BaseApplication.getApplication())
        // Upload is enabled when the process name matches the package name, and also when the name
        // cannot be read (null).
        strategy.setUploadProcess(processName == null || processName == packageName)
        strategy.setAppReportDelay(LogConfig.reportIntervalMillis)
        strategy.setDeviceModel("unKnow")

        CrashReport.initCrashReport(
                BaseApplication.getApplication(),
                ConfigStorage.getInstance().buglyAppId,
                ConfigStorage.getInstance().getIsDebug(),
                strategy
        )
    }

    override fun bindUserTag(userInfo: String){

        // The userInfo argument is ignored; only Bugly's development-device flag is set from the
        // debug setting.
        CrashReport.setIsDevelopmentDevice(BaseApplication.getApplication(), ConfigStorage.getInstance().getIsDebug())
    }

    override fun config() {

    }

    override fun flush() {
        // Falls through to ICrashLog's empty default, so flushing does nothing for Bugly.
        super.flush()
    }

    override fun reset() {
        // Falls back to "COLLEGE" when the default is empty, for example after tag("").
        currentTag = if (TextUtils.isEmpty(defaultTag)) "COLLEGE" else defaultTag
    }

    override fun tag(tag: String) {
        defaultTag = tag
        currentTag = tag
    }

    override fun useTag(tag: String): ILog {
        currentTag = tag
        return this
    }

    override fun d(message: String, vararg args: Any): ILog {

        // message is used as a format pattern only when args are given. With no args it is logged
        // as is.
        val printMessage: String? = if (args.isEmpty()) message else String.format(message, *args)
        // For example, d("id=%d", 5) logs "id=5", while d("100%") with no args is logged literally
        // instead of failing to format.
        BuglyLog.d(currentTag, printMessage)

        return this
    }

    override fun i(message: String, vararg args: Any): ILog {

        val printMessage: String? = if (args.isEmpty()) message else String.format(message, *args)
        BuglyLog.i(currentTag, printMessage)

        return this
    }

    override fun e(message: String, vararg args: Any): ILog {

        val printMessage: String? = if (args.isEmpty()) message else String.format(message, *args)
        BuglyLog.e(currentTag, printMessage)

        return this
    }

    override fun setDeviceID(context: Context, deviceId: String) {

       // Both setters pass the context and value straight to Bugly's CrashReport.
       CrashReport.setDeviceId(context, deviceId)
    }

    override fun setDeviceMode(context: Context, deviceModel: String) {

        CrashReport.setDeviceModel(context, deviceModel)
    }
}
