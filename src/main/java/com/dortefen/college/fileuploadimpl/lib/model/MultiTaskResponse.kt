/*
 * Per-file result of a batch upload, where serverUrl and msg may be null.
 */
package com.dortefen.college.fileuploadimpl.lib.model

data class MultiTaskResponse(
    val code: Int,
    val fileName: String,
    val serverUrl: String? = null,
    val msg: String? = null
)
