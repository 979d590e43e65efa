package com.valmevio.pushimpl.lib.model

/**
 * A push ready to route: data is the JSON text of the page's data.
 */
data class PushSendBean(val target: String?, val action: String?, val data: String?)
