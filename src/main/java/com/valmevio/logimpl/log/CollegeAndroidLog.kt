/*
 * Debug-gated wrapper whose shared instance logs through AndroidLogImpl, and a strategy passed to
 * changeStrategyConfig that is not an AndroidLogImpl is ignored.
 */
package com.valmevio.logimpl.log

class CollegeAndroidLog(logStrategy: ILog) : AbsCollegeLog(logStrategy) {

    companion object {
        @JvmStatic
        val instance: CollegeAndroidLog = CollegeAndroidLog(AndroidLogImpl())
    }

    // Only AndroidLogImpl strategies are accepted.
    override fun changeStrategyConfig(logStrategy: ILog) {
        if (logStrategy is AndroidLogImpl) {
            super.changeStrategyConfig(logStrategy)
        }
    }

}
