package com.valmevio.basekit.lib.model

/**
 * 初始状态
 *
 * */
object Create : Status()
