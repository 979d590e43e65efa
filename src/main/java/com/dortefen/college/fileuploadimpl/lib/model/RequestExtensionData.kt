/*
 * Upload item with a file type and a business tag, where fileType defaults to -1.
 */
package com.dortefen.college.fileuploadimpl.lib.model

data class RequestExtensionData(
    var path: String,
    var fileName: String,
    var fileType: Int = -1,
    var businessTag: Int
)
