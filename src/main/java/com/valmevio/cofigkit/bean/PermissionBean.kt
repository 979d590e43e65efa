/*
 * Holds a permission's name, title, description and refusal text, with built-in default texts for
 * the last two; every field stays mutable after construction.
 */
package com.valmevio.cofigkit.bean

/**
 * 权限
 *
 * */
open class PermissionBean(
    var name: String = "",
    /**标题*/
    var title: String = "",
    /**功能描述*/
    var dsc: String = DEFAULT_DESC,
    /**defaultRefuse*/
    var refuse: String = DEFAULT_REFUSE
) {
    override fun toString(): String {
        return "Permission(name='$name', title='$title', dsc='$dsc', refuse='$refuse')"
    }

    companion object {
        const val DEFAULT_DESC = "下面的功能需要使用权限，请您前往授权"
        const val DEFAULT_REFUSE = "未获取具体权限，前往设置开启"
    }
}
