/*
 * Debug-gated wrapper whose shared instance logs through LoggerLogImpl, and any other strategy
 * type passed to changeStrategyConfig is ignored.
 */
package com.valmevio.logimpl.log

class CollegeLogger(logStrategy: ILog) : AbsCollegeLog(logStrategy) {

    companion object {
        @JvmStatic
        val instance: CollegeLogger = CollegeLogger(LoggerLogImpl())
    }

    // Only LoggerLogImpl strategies are accepted.
    override fun changeStrategyConfig(logStrategy: ILog) {
        if (logStrategy is LoggerLogImpl) {
            super.changeStrategyConfig(logStrategy)
        }
    }

}
