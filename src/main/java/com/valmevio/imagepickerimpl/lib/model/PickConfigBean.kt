package com.valmevio.imagepickerimpl.lib.model

/**
 * Request of college://kit/selectPicture: how many images may be picked and whether to crop.
 */
data class PickConfigBean(
    var number: Int,
    var crop: Boolean
)
