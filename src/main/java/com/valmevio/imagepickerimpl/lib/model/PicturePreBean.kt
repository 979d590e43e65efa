package com.valmevio.imagepickerimpl.lib.model

/**
 * Request of college://kit/openImageGallery: the images to page through and the one shown first.
 */
data class PicturePreBean(
    var imageLists: ArrayList<PickBean> = ArrayList(),
    var index: Int = 0
)
