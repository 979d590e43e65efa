/*
 * Base dialog message that carries a type tag, arbitrary content and an optional protocol.
 */
package com.wb.college.kitimpl.lib.model

import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean

abstract class IDialogMsg(
    val type: String,
    val content: Any,
    val protocol: RequestProviderBean?
)
