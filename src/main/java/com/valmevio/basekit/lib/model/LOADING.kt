package com.valmevio.basekit.lib.model

/**
 * 加载中状态
 */

object LOADING : Status()
