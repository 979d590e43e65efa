package com.valmevio.basekit.lib.model

/**
 * 请求状态
 */

sealed class Status
