/*
 * Privacy dialog content: tip text and app type, plus an optional title.
 */
package com.wb.college.kitimpl.lib.model

data class PrivacyContentBean(val tipContent: String, val appType: String) {
    var title: String = ""                      //隐私弹窗标题
        private set

    /**
     * Title is outside the primary constructor, so equals, hashCode and copy ignore it.
     */
    constructor(tipContent: String, title: String, appType: String) : this(tipContent, appType) {
        this.title = title
    }
}
