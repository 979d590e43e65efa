/*
 * Keeps app configuration as one ConfigStorage per environment number and exposes the values
 * through read-only getters. ConfigBuilder gathers values into its own ConfigParams, debug info,
 * IM and push objects, and createConfigStorage then fetches the instance for EnvironmentSwitcher's
 * current environment and overwrites all four on it, parsing the permission text along the way.
 * Because lookup is keyed on the current environment, changeEnvironment has to be called before
 * building and before reading. Until a builder has been applied, the getters return the defaults.
 */
package com.valmevio.cofigkit.kit

import android.util.SparseArray
import androidx.annotation.DrawableRes
import com.valmevio.cofigkit.bean.PermissionBean
import com.valmevio.cofigkit.lib.model.ConfigDebugInfo
import com.valmevio.cofigkit.lib.model.ConfigIMSdk
import com.valmevio.cofigkit.lib.model.ConfigParams
import com.valmevio.cofigkit.lib.model.ConfigPushSdk
import com.valmevio.cofigkit.lib.model.PermissionManager

/**
 * 配置信息
 */
class ConfigStorage {
    /**
     * Starts as a default built from an empty string and is replaced by the builder's object in
     * applyConfigParams; every ConfigParams-backed getter reads from whichever object is held
     * here.
     */
    private var configParams: ConfigParams = ConfigParams("")

    /**
     * These two defaults stay until createConfigStorage runs; the private setters leave
     * ConfigBuilder as the only code here that replaces them.
     */
    var configIMSdk: ConfigIMSdk = ConfigIMSdk("", "", 48, ConfigIMSdk.Environment.Online())
        private set

    var configPushSdk: ConfigPushSdk = ConfigPushSdk("", "", false)
        private set
    /**
     * 权限配置管理者
     */
    private var permissionManager: PermissionManager = PermissionManager()

    /**
     * 调试信息
     */
    private var debugInfo: ConfigDebugInfo = ConfigDebugInfo("")

    /**
     * 应用配置params
     *
     * @param configParams params
     */
    private fun applyConfigParams(configParams: ConfigParams) {
        // Keeps the builder's own object rather than a copy, so builder setters called later
        // change what this storage returns. The permission text, however, is parsed only here, so
        // a later setPermissionConfig is not picked up.
        this.configParams = configParams
        applyPermissionInfo(configParams.permissionInfo)
    }

    /**
     * 应用权限信息
     *
     * @param content content
     */
    private fun applyPermissionInfo(content: String?) {
        // The content comes from ConfigParams.permissionInfo and may be null; parsing is done by
        // the PermissionManager held in this storage.
        permissionManager.parsePermission(content)
    }

    /**
     * 调试信息
     */
    private fun applyDebugInfo(configDebugInfo: ConfigDebugInfo) {
        // Replaces the debug settings as a whole; getIsDebug, buglyAppId and getIsOpenLog all read
        // from this object.
        debugInfo = configDebugInfo
    }

    /**
     * 获取微信id
     *
     * @return id
     */
    fun getWXId(): String = configParams.wxId

    /**
     * 获取wx秘钥
     *
     * @return scerect
     */
    fun getWXSecret(): String = configParams.wxSecret

    /**
     * 获取sdk开发者密匙
     *
     * @return key
     */
    val deviceKey: String
        get() = configParams.deviceKey

    /**
     * 获取实名id
     *
     * @return id
     */
    val certifyAppId: String
        get() = configParams.certifyAppId

    /**
     * 获取实名Pid
     *
     * @return pid
     */
    val certifyPid: String
        get() = configParams.certifyPid

    /**
     * Delegates the lookup to the PermissionManager that applyPermissionInfo filled.
     */
    fun getPermission(name: String): PermissionBean {
        return permissionManager.getPermission(name)
    }

    /**
     * 获取日志对应的产品id
     *
     * @return id
     */
    val logProductId: String
        get() = configParams.productId

    /**
     * 获取日志的业务path id
     *
     * @return id
     */
    val logBizPath: String
        get() = configParams.bizPath

    /**
     * 获取登录域名
     *
     * @return url
     */
    val loginBizDomain: String
        get() = configParams.bizDomain

    /**
     * 登录presenter Icon
     */
    val logResourceId: Int
        get() = configParams.loginResourceId

    /**
     * 使用协议的链接 url
     *
     * @return url
     */
    val logUseProtocol: String
        get() = configParams.useProtocolLink

    /**
     * 获取隐私协议链接
     *
     * @return url
     */
    val policyProtocol: String
        get() = configParams.policyProtocol


    ////////////////////////////////debug info /////////////////////////////

    /**
     * 是否调试模式
     *
     * @return t/f
     */
    fun getIsDebug(): Boolean = debugInfo.isDebug

    /**
     * bugly id
     *
     * @return String
     */
    val buglyAppId: String
        get() = debugInfo.buglyAppID

    /**
     * 是否开启log
     *
     * @return t/f
     */
    fun getIsOpenLog(): Boolean = debugInfo.isOpenLog

    /**
     * 配置类
     */
    class ConfigBuilder {
        /**
         * Each builder starts from new objects, so any field left unset is written back as this
         * default by createConfigStorage, replacing a value from an earlier build.
         */
        private val configParams: ConfigParams = ConfigParams(Math.random().toString())
        private val debugInfo: ConfigDebugInfo = ConfigDebugInfo("defaultInfo")
        private var imSdk: ConfigIMSdk = ConfigIMSdk("", "", 48, ConfigIMSdk.Environment.Online())
        private var pushSdk: ConfigPushSdk = ConfigPushSdk("", "", false)

        fun setWXId(wxId: String): ConfigBuilder {
            // Each setter writes straight into the mutable ConfigParams and returns the builder
            // for chaining.
            configParams.wxId = wxId
            return this
        }

        fun setWXSecret(wxSecret: String): ConfigBuilder {
            configParams.wxSecret = wxSecret
            return this
        }

        fun setDeviceKey(deviceKey: String): ConfigBuilder {
            configParams.deviceKey = deviceKey
            return this
        }

        fun setCertifyAppId(certifyAppId: String): ConfigBuilder {
            configParams.certifyAppId = certifyAppId
            return this
        }

        fun setCertifyPid(certifyPid: String): ConfigBuilder {
            configParams.certifyPid = certifyPid
            return this
        }

        fun setLogProductId(logProductId: String): ConfigBuilder {
            configParams.productId = logProductId
            return this
        }

        fun setLogBizPath(bizPath: String): ConfigBuilder {
            configParams.bizPath = bizPath
            return this
        }

        fun setLoginBizDomain(bizDomain: String): ConfigBuilder {
            configParams.bizDomain = bizDomain
            return this
        }

        fun setLogResourceId(@DrawableRes logIconResource: Int): ConfigBuilder {
            configParams.loginResourceId = logIconResource
            return this
        }

        fun setLogUseProtocol(useProtocol: String): ConfigBuilder {
            configParams.useProtocolLink = useProtocol
            return this
        }

        fun setPolicyProtocol(policyProtocol: String): ConfigBuilder {
            configParams.policyProtocol = policyProtocol
            return this
        }

        ///////////////////////////debug info///////////////////////////

        fun setIsDebug(isDebug: Boolean): ConfigBuilder {
            debugInfo.isDebug = isDebug
            return this
        }

        fun setIMSdk(imSdk: ConfigIMSdk): ConfigBuilder {
            this.imSdk = imSdk
            return this
        }

        fun setPushSdk(pushSdk: ConfigPushSdk): ConfigBuilder {
            this.pushSdk = pushSdk
            return this
        }

        fun setPermissionConfig(permissionInfo: String): ConfigBuilder {
            // Stored as raw text; it is parsed only when createConfigStorage applies the params.
            configParams.permissionInfo = permissionInfo
            return this
        }

        /**
         * create config
         *
         * @return config manager
         */
        fun createConfigStorage(): ConfigStorage {
            // Targets the instance for the environment that is current at this call: a second
            // build in the same environment overwrites the same instance, while a build after
            // switching environments fills a separate one.
            return ConfigStorage.getInstance().apply {
                applyConfigParams(this@ConfigBuilder.configParams)
                applyDebugInfo(this@ConfigBuilder.debugInfo)
                // Assigned directly because the private setters are visible to this nested class.
                this.configIMSdk = this@ConfigBuilder.imSdk
                this.configPushSdk = this@ConfigBuilder.pushSdk
            }
        }
    }

    companion object {
        /**
         * Maps an environment number to its ConfigStorage; entries are created on first request
         * and never removed here.
         */
        private var environmentMap: SparseArray<ConfigStorage> = SparseArray()

        @JvmStatic
        fun getInstance(): ConfigStorage {
            // The first lookup runs without the lock and returns at once if the current
            // environment already has an instance.
            var instance: ConfigStorage? =
                environmentMap.get(EnvironmentSwitcher.INSTANCE.currentEnvironment)
            if (instance == null) {
                // Repeats the lookup under the class lock, so two callers that both missed in the
                // same environment create only one instance.
                synchronized(ConfigStorage::class.java) {
                    instance = environmentMap.get(EnvironmentSwitcher.INSTANCE.currentEnvironment)
                    if (instance == null) {
                        instance = ConfigStorage()
                        environmentMap.put(
                            EnvironmentSwitcher.INSTANCE.currentEnvironment,
                            instance
                        )
                    }
                }
            }
            // Non-null here because each path above either found an instance or stored a new one.
            return instance!!
        }
    }
}
