package com.valmevio.pushimpl.lib.model

/**
 * Request params of college://push/setUserID and college://push/setAlias.
 */
data class PushInfoBean(val userID: String?, val source: String?, val alias: String?)
