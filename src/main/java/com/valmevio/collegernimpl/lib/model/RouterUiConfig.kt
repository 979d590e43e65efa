/*
 * UI settings for a routed page. Defaults are not full screen, white status bar in dark mode, and
 * loading type "1".
 */
package com.valmevio.collegernimpl.lib.model

open class RouterUiConfig {
    /**
     * 是否全屏
     */
    var isFullScreen = false

    /**
     * 悬浮图
     */
    var isHeaderImage = false
    /**
     * 状态栏颜色
     */
    var statusBarColor = "#FFFFFF"

    /**
     * 状态栏模式
     */
    var statusBarMode = "dark"

    /**
     * 加载类型
     */
    var loadingType = "1"

    /**
     * False unless the incoming JSON sets it.
     */
    var transAnimation = false
}
