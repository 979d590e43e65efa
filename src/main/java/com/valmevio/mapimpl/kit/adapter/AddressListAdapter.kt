/*
 * Binds AddressInfo items into rows that hold a location icon, a short name and a detail line.
 * showImage selects between two row styles. With icons, the first row is drawn as the current
 * location, with the selected icon, a fixed label and the highlight color, and the other rows get
 * the unselected icon. Without icons, the icon is made invisible and every row shows its own short
 * name. The two text colors start at 0 and are read from resources once the adapter is attached,
 * which is before any row is bound.
 */
package com.valmevio.mapimpl.kit.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.valmevio.mapimpl.R
import com.valmevio.mapimpl.lib.model.AddressInfo

// 地址列表RecyclerView适配器，constructor允许在地址前添加定位图标
class AddressListAdapter : BaseQuickAdapter<AddressInfo, AddressListAdapter.AddressInfoHolder> {
    val addressList = mutableListOf<AddressInfo>()
    /**
     * Starts true, and only the three-argument constructor can turn it off.
     */
    var showImage = true
    var selectedColor = 0
    var unselectedColor = 0
    constructor(resId: Int) : super(resId)
    constructor(resId: Int, addressList: MutableList<AddressInfo>) : super(resId, addressList)
    /**
     * Delegates to the two-argument constructor, which hands the list to the base adapter, then
     * applies the flag.
     */
    constructor(isShowImage: Boolean, resId: Int, addressList: MutableList<AddressInfo>) : this(resId, addressList) {
        showImage = isShowImage
    }

    override fun convert(holder: AddressInfoHolder, item: AddressInfo) {
        holder.run {
            when {
                // 第一项需要高亮
                showImage && getItemPosition(item) == 0 -> {
                    holder.imageLocation.visibility = View.VISIBLE
                    holder.imageLocation.setImageResource(R.drawable.map_selectlocation)
                    // The first row shows this fixed label in place of the item's short name.
                    holder.shortName.text = "[位置]"
                    holder.shortName.setTextColor(selectedColor)
                }
                showImage -> {
                    holder.imageLocation.visibility = View.VISIBLE
                    holder.imageLocation.setImageResource(R.drawable.map_unselectlocation)
                    holder.shortName.text = item.shortAddress
                    holder.shortName.setTextColor(unselectedColor)
                }
                else -> {
                    // INVISIBLE keeps the icon's space in the row, so the text stays aligned with
                    // the icon rows.
                    holder.imageLocation.visibility = View.INVISIBLE
                    holder.shortName.setTextColor(unselectedColor)
                    holder.shortName.text = item.shortAddress
                    holder.addressDetail.text = item.address
                }
            }
            // Set after the when, so the detail line is filled in every branch.
            holder.addressDetail.text = item.address
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Resolved here because the adapter's context is available once it is attached.
        selectedColor = context.resources.getColor(R.color.map_address_short_name)
        unselectedColor = context.resources.getColor(R.color.map_address_short_name_title)
    }

    class AddressInfoHolder(view: View) : BaseViewHolder(view) {
        /**
         * The three views are looked up once per holder, so any layout passed as resId must
         * contain all three ids.
         */
        var imageLocation: ImageView = view.findViewById(R.id.map_iv_location)
        var shortName: TextView = view.findViewById(R.id.map_tv_address_shortName)
        var addressDetail: TextView = view.findViewById(R.id.map_tv_address_detail)
    }
}
