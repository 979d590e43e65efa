/*
 * Local path and server file name for one upload item.
 */
package com.dortefen.college.fileuploadimpl.lib.model

data class RequestData(
    var path: String,
    var fileName: String
)
