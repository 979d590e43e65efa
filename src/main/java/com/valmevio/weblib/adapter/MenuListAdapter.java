/*
 * Binds MenuItemBean rows into a list. Each row shows the item's text and an icon, taken either
 * from its iconUrl through Glide or, when that is empty, from a local drawable looked up by the
 * item's key.
 */
package com.valmevio.weblib.adapter;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.valmevio.weblib.bean.MenuItemBean;
import com.dortefen.mobile.plugin.weblib.R;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuListAdapter extends BaseQuickAdapter<MenuItemBean, BaseViewHolder> {

    /**
     * Maps menu keys such as "share" or "edit" to drawable ids. Only the two-argument constructor
     * fills it.
     */
    public ArrayMap<String, Integer> iconResIds;

    /**
     * Leaves the key map empty, so rows without an iconUrl get no local icon.
     */
    public MenuListAdapter(int layoutResId) {
        super(layoutResId);
        iconResIds = new ArrayMap<>();
    }

    public MenuListAdapter(int layoutResId, @Nullable List data) {
        super(layoutResId, data);
        iconResIds = new ArrayMap<>();
        iconResIds.put("share", R.drawable.web_icon_share);
        iconResIds.put("edit", R.drawable.web_icon_edit);
        iconResIds.put("pay", R.drawable.web_icon_pay);
        iconResIds.put("play", R.drawable.web_icon_play);
    }

    @Override
    public void convert(@NotNull BaseViewHolder holder, MenuItemBean item) {
        holder.setText(R.id.tv_menu_item, item.getText());
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            ImageView imageView = holder.itemView.findViewById(R.id.iv_menu_item);
            Glide.with(getContext()).load(item.getIconUrl()).into(imageView);
        } else {
            // A key not in the map, or a null key, gives null, and the image view is then left as
            // it is.
            Integer resId = iconResIds.get(item.getKey());
            if (resId != null){
                holder.setImageResource(R.id.iv_menu_item, resId);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NotNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this clear, any later binding finds no local drawable for any key.
        iconResIds.clear();
    }
}
