/*
 * Binds each PickBean into an ImageScaleView inside a BaseQuickAdapter list. Loading goes through
 * a GlideImageLoadEngine created per adapter.
 */
package com.valmevio.imagepickerimpl.kit.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valmevio.imagepickerimpl.R
import com.valmevio.imagepickerimpl.kit.views.ImageScaleView
import com.valmevio.imagepickerimpl.lib.model.PickBean
import com.valmevio.imagepickerimpl.lib.responsityimpl.GlideImageLoadEngine
import com.valmevio.imagepickerimpl.lib.services.ImageLoadEngine
import me.yokeyword.fragmentation.SupportFragment

class ImagePreviewAdapter : BaseQuickAdapter<PickBean, BaseViewHolder> {
    private var imageLoadEngine : ImageLoadEngine = GlideImageLoadEngine()
    private var fragment: SupportFragment?= null

    constructor(layoutResId: Int, data: MutableList<PickBean>?):
            super(layoutResId, data)
    constructor(fragment: SupportFragment, layoutResId: Int, data: MutableList<PickBean>?) : this(layoutResId, data) {
        this.fragment = fragment
    }

    override fun convert(holder: BaseViewHolder, item: PickBean) {

        // An empty path skips loading, so a recycled holder keeps the image it last showed.
        if (TextUtils.isEmpty(item.path))
            return

        val imageView =  holder.getView<ImageScaleView>(R.id.ip_pv_preview_image)
        imageLoadEngine.loadImage(context, item.path, imageView)
    }
}
