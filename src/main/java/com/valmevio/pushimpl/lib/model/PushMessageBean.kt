package com.valmevio.pushimpl.lib.model

/**
 * The content of a push: the page it opens ("college://target/action"), that page's data, and
 * whether it is a pass-through message that the app handles itself.
 */
data class PushMessageBean @JvmOverloads constructor(
    val target: String?,
    val action: String?,
    val data: HashMap<String, Any>?,
    val isPassThrough: Boolean = false
)
