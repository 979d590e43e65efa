/*
 * Routing control values, with defaults: standard launch mode, no finish, no login.
 */
package com.valmevio.collegernimpl.lib.model

open class RouterControl {
    /**
     * 模块的启动模式
     */
    var launchMode = "standard"

    /**
     * 是否finish
     */
    var isFinish = false
    /**
     * 是否需要登录
     */
    var isNeedLogin = false
}
