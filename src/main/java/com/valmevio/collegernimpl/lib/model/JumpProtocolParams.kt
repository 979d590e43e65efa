/*
 * Generic holder for a module's bundleId, address, protocol string, UI setting and control info.
 * Inside this class, RouterUiConfig and RouterControl are type parameters, not the model classes.
 * The constructors chain, each setting one more field.
 */
package com.valmevio.collegernimpl.lib.model

class JumpProtocolParams<RouterUiConfig, RouterControl> {
    /**
     * 模块名字
     */
    var bundleId: String? = ""

    /**
     * 模块执行的ip地址
     */
    var ipAddress = ""

    /**
     * 协议
     */
    var protocol: String = "{}"

    /**
     * 设置页面的ui 效果
     */
    var setting: RouterUiConfig? = null

    /**
     * 控制信息
     */
    var control: RouterControl? = null

    constructor()

    constructor(bundleId: String) : this() {
        this.bundleId = bundleId
    }
    constructor(bundleId: String, setting: RouterUiConfig?) : this(bundleId) {
        this.setting = setting
    }

    constructor(bundleId: String, setting: RouterUiConfig?, control: RouterControl?) : this(bundleId, setting) {
        this.control = control
    }
}
