package com.valmevio.imagepickerimpl.lib.model

/**
 * One picked (or previewed) image: its local path, file name, size in bytes and, when asked for,
 * its base64 data.
 */
data class PickBean @JvmOverloads constructor(
    var path: String,
    var fileName: String? = null,
    var size: Long = 0,
    var base64: String? = null
)
