/*
 * Implements the picker's ImageLoadEngine by sending each request straight to Glide with the given
 * context. The view's own scale type sets the look, except for folder and grid thumbnails, which
 * are centre-cropped.
 */
package com.valmevio.imagepickerimpl.lib.responsityimpl

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import com.valmevio.imagepickerimpl.lib.services.ImageLoadEngine

/**
 * Loads the picker's and the preview's images with Glide.
 */
class GlideImageLoadEngine : ImageLoadEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(context: Context, url: String, imageView: ImageView,
                           longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * centerCrop fills the whole view and cuts off the overflow, unlike the fitted loads above.
     */
    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }
}
