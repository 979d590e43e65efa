/*
 * Holds the process-wide current environment number, which starts at ENVIRONMENT_1 and serves as
 * ConfigStorage.getInstance's key.
 */
package com.valmevio.cofigkit.kit

/**
 * 环境切换器
 */
class EnvironmentSwitcher private constructor() {
    var currentEnvironment: Int = ENVIRONMENT_1
        private set

    /**
     * 切换环境
     * @param environment 默认就是环境
     */
    fun changeEnvironment(environment: Int) {
        // The value is not checked against the three constants, so any Int becomes a new storage
        // key.
        currentEnvironment = environment
    }

    companion object {
        const val ENVIRONMENT_1 = 1
        const val ENVIRONMENT_2 = 2
        const val ENVIRONMENT_3 = 3

        val INSTANCE: EnvironmentSwitcher = EnvironmentSwitcher()
    }
}
