/*
 * Shows a swipeable list of images from a JSON argument and saves the image on the current page to
 * the gallery. initData parses the imageLists argument into a PicturePreBean, hands its list to an
 * ImagePageAdapter and opens the pager at a clamped index. A save runs in preScope: the file copy
 * runs on the IO dispatcher, and the result toast comes back on the main thread. The scope is
 * cancelled in onStop and rebuilt in onResume, so saves still running when the screen stops are
 * cancelled.
 */
package com.valmevio.imagepickerimpl.kit.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.valmevio.imagepickerimpl.R
import com.valmevio.imagepickerimpl.kit.adapter.ImagePageAdapter
import com.valmevio.imagepickerimpl.lib.model.PickBean
import com.valmevio.imagepickerimpl.lib.model.PicturePreBean
import com.valmevio.imagepickerimpl.lib.util.PictureSaveUtil
import com.valmevio.utilimpl.lib.utils.GsonUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.withContext
import me.yokeyword.fragmentation.SupportFragment

//图片列表预览
class PicturePreListFragment : SupportFragment(), View.OnClickListener {

    private lateinit var mView: View
    private lateinit var viewPager: ViewPager
    private lateinit var saveImage: ImageView
    /**
     * Nullable because it is cancelled and replaced over the lifecycle; saveImageToGallery
     * launches nothing while it is null.
     */
    var preScope:CoroutineScope?=null
    /**
     * Replaced, not filled, by initData; the pager and the save step both index into it by page
     * position.
     */
    var list= ArrayList<PickBean>()
    var index=0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = LayoutInflater.from(context).inflate(R.layout.ip_picture_list_preview, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The scope is built before any save can be launched. onStop cancels it, and onResume
        // builds a new one.
        this.initCoroutineScope()
        this.initView()
        this.initListener()
        initData()
    }

    private fun initCoroutineScope() {
        // Dispatchers.Main is added after the thread pool, and a later element replaces an earlier
        // one with the same key, so launched blocks start on the main thread. Uncaught exceptions
        // in them are logged and reported with a failure toast.
        preScope = CoroutineScope(newFixedThreadPoolContext(1,"保存图片到相册")+Job()+Dispatchers.Main+ object :
            AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler{
            // Reads the fragment context when the error is reported, so no toast is shown once the
            // fragment is detached.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Log.d("ExceptionHandler","the down task meets exception" + exception.message)
                this@PicturePreListFragment.context?.let {
                    Toast.makeText(it, "保存失败", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun initView() {
        viewPager = mView.findViewById(R.id.ip_rv_image_list)
        saveImage = mView.findViewById(R.id.ip_iv_save_image)
    }

    private fun initListener() {
        saveImage.setOnClickListener(this)
    }

    private fun initData() {
        val bundle = this.arguments
        if (bundle != null) {
            val data = bundle.getString("imageLists","{[]}")
            val bean = GsonUtil.gson.fromJson(data, PicturePreBean::class.java)
            list = bean.imageLists
            // Keeps the start page inside the list: with three images, an index of 5 becomes 2 and
            // an index of -1 becomes 0.
            index =  if(bean.index>list.size-1) list.size-1 else if (bean.index<0) 0 else bean.index
        }

        // A close tap in the pager finishes the whole host activity, not only this fragment.
        val adapter = ImagePageAdapter(object :CloseGalleryListener{
            override fun onClick() {
                activity?.finish()
            }
        })
        adapter.bindData(list)
        viewPager.adapter = adapter
        viewPager.setCurrentItem(index,true)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ip_iv_save_image) {
            saveImageToGallery()
        }
    }

    override fun onResume() {
        super.onResume()
        // Builds a scope again when none exists or when onStop cancelled the last one, so saves
        // work after the user returns to the screen.
        if (preScope?.isActive != true) {
            initCoroutineScope()
        }
    }

    override fun onStop() {
        super.onStop()
        preScope?.cancel()
    }

    private fun saveImageToGallery() {
        try {
             // The path comes from the page shown when the save starts, and the result toast
             // appears only if the scope is not cancelled before the copy ends.
             preScope?.launch {
                 val result=withContext(Dispatchers.IO){
                        PictureSaveUtil.saveFile2Gallery(context!!,list[viewPager.currentItem].path)
                 }
                 if (result){
                     Toast.makeText(context, "保存到相册", Toast.LENGTH_LONG).show()
                 }else{
                     Toast.makeText(context, "保存失败", Toast.LENGTH_LONG).show()
                 }

            }
        } catch (e:Exception){

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface CloseGalleryListener{
        fun onClick()
    }
}
