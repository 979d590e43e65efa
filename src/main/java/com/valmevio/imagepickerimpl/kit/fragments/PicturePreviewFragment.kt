/*
 * Loads one image, named by the path argument, into an ImageScaleView through a
 * GlideImageLoadEngine once the view has been created.
 */
package com.valmevio.imagepickerimpl.kit.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmevio.imagepickerimpl.R
import com.valmevio.imagepickerimpl.kit.views.ImageScaleView
import com.valmevio.imagepickerimpl.lib.responsityimpl.GlideImageLoadEngine
import com.valmevio.imagepickerimpl.lib.services.ImageLoadEngine
import me.yokeyword.fragmentation.SupportFragment

//图片预览fragment
class PicturePreviewFragment : SupportFragment() {

    private lateinit var mView:View
    private lateinit var imagePreview: ImageScaleView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView=inflater.inflate(R.layout.ip_preview_detail,container,false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    private fun initView() {
        imagePreview = mView.findViewById(R.id.ip_pv_preview_detail)
    }

    private fun initData() {
        val bundle = this.arguments
        // A new engine is made on each initData call; it is not kept in a field.
        val loadImageEngine:ImageLoadEngine= GlideImageLoadEngine()
        if(bundle!=null){
            val path=bundle.getString("path","")
            // A missing path argument reads as the empty default, so the view stays blank; the
            // same happens when there are no arguments at all.
            if(path==""){
                return
            }
            // Skips loading when the fragment has no context.
            this.context?.let { loadImageEngine.loadImage(it,path,imagePreview) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
