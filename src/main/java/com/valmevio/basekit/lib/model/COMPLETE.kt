package com.valmevio.basekit.lib.model

/**
 * 执行完成状态
 * */
object COMPLETE : Status()
