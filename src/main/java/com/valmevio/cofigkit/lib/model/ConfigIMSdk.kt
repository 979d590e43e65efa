/*
 * Carries the IM SDK settings. The environment is one of a sealed set of subclasses, and each
 * subclass defaults to its numeric code from the companion constants.
 */
package com.valmevio.cofigkit.lib.model

data class ConfigIMSdk(val appID: String, val clientType: String, val source: Int, val env: Environment) {

    /**
     * Callers can override value per instance, so the subclass alone does not fix the code;
     * Online(3) has value 3.
     */
    sealed class Environment(val value: Int) {

        class Online(value: Int = ENV_ONLINE) : Environment(value)

        class RDTest(value: Int = ENV_RD_TEST) : Environment(value)

        class QATest(value: Int = ENV_QA_TEST) : Environment(value)

        class PreRelease(value: Int = ENV_PRE_RELEASE) : Environment(value)

        class Integrate(value: Int = ENV_INTEGRATE) : Environment(value)

    }

    companion object {
        const val ENV_ONLINE = 0 // 线上环境
        const val ENV_RD_TEST = 1 // 开发测试
        const val ENV_QA_TEST = 2
        const val ENV_PRE_RELEASE = 3 // 预发布
        const val ENV_INTEGRATE = 4 // 集成环境
    }
}
