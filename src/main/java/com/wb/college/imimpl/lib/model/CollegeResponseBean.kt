/*
 * Generic response wrapper that pairs a status code and message with typed data.
 */
package com.wb.college.imimpl.lib.model

data class CollegeResponseBean<T>(
    val code: Int,
    val msg: String,
    val data: T
)
