/*
 * Pager adapter that shows one PickBean per page, loading its path with Glide into an
 * ImageScaleView. Page views are held in a SparseArray keyed by position and reused when a
 * position is instantiated again. Tapping an image forwards to the close listener. bindData must
 * run before getCount, size or instantiateItem, because data is lateinit.
 */
package com.valmevio.imagepickerimpl.kit.adapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.valmevio.imagepickerimpl.R
import com.valmevio.imagepickerimpl.kit.fragments.PicturePreListFragment
import com.valmevio.imagepickerimpl.kit.views.ImageScaleView
import com.valmevio.imagepickerimpl.lib.model.PickBean

class ImagePageAdapter() : PagerAdapter() {

    private lateinit var data: MutableList<PickBean>
    /**
     * Cache keyed by page position, not by item identity. clear() sets it to null, after which
     * removeCacheView returns early.
     */
    private  var holderCache: SparseArray<PreViewHolder>? = SparseArray()
    private  var closeListener: PicturePreListFragment.CloseGalleryListener? = null

    constructor(closeListener: PicturePreListFragment.CloseGalleryListener) : this() {
        this.closeListener = closeListener
    }

    fun clear() {
        if (null != holderCache) {
            holderCache!!.clear()
            holderCache = null
        }
    }

    fun removeCacheView(position: Int) {
        if (null == holderCache)
            return

        if (holderCache!!.indexOfKey(position) >= 0) {
            // The holder is looked up and removed by its position key, not by array index.
            holderCache!!.remove(position);
        }
    }

    fun bindData(data: MutableList<PickBean>) {
        this.data = data
    }

    fun getData(): MutableList<PickBean> {
        return data
    }

    val size: Int
        get() = data.size

    /**
     * An index equal to or greater than size is ignored rather than throwing.
     */
    fun remove(currentItem: Int) {
        if (size > currentItem) {
            data.removeAt(currentItem)
        }
    }

    fun getItem(position:Int): PickBean? {
        var bean: PickBean? = null
        // Returns null for an empty list or a position at or past the end.
        if (size > 0 && position < size)
            bean = this.data[position]

        return bean
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        // A holder is dropped only once more than 20 are cached. Otherwise it stays for reuse when
        // the position comes back.
        if (holderCache!!.size() > maxCachedViews) {
            holderCache!!.remove(position)
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so pages
        // reflect the list after remove(). Because holders are keyed by position, the holder
        // cached for an index is reused for whatever item now sits there.
        return PagerAdapter.POSITION_NONE
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = getOrCreateViewHolder(position, container)
        Glide.with(holder.mView.context)
                .load(data[position].path)
                .into(holder.imageScaleView)

        // The view is inserted at child index 0 of the container.
        container.addView(holder.mView, 0)
        return holder.mView
    }

    private fun getOrCreateViewHolder(position: Int, container: ViewGroup): PreViewHolder {
        var holder: PreViewHolder?

        holder = holderCache!![position]
        if (holder == null) {
            val contentView = LayoutInflater.from(
                    container.context).inflate(R.layout.ip_preview_item, container, false)
            holder = PreViewHolder(contentView)
            holder.imageScaleView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (null != closeListener)
                        closeListener!!.onClick()
                }
            })
        }

        // The holder is stored on every call, so a newly created one is cached for later reuse of
        // this position.
        holderCache!!.put(position, holder)
        return holder
    }

    fun getCurrentBitmap() {
    }

    class PreViewHolder {
        lateinit var mView: View
        lateinit var imageScaleView: ImageScaleView

        /**
         * The no-arg constructor leaves both lateinit fields unset.
         */
        constructor()
        constructor(view: View) {
            this.mView = view

            imageScaleView =  view.findViewById(R.id.ip_pv_preview_image)
        }
    }

    companion object {
        private const val maxCachedViews = 20
    }
}
