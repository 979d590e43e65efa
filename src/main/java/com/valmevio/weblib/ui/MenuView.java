/*
 * Concrete popup menu: inflates web_menu_listview, renders rows with MenuListAdapter and locates
 * the RecyclerView by the id web_menu_list.
 */
package com.valmevio.weblib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.valmevio.weblib.adapter.MenuListAdapter;
import com.valmevio.weblib.bean.MenuItemBean;
import com.dortefen.mobile.plugin.weblib.R;

import java.util.ArrayList;

public class MenuView extends IPopMenuView {

    public MenuView(Context context, ArrayList<MenuItemBean> itemList) {
        super(context, itemList);
    }

    @Override
    public View onCreateView(Context context) {
        // Inflated without a parent, so the root's layout attributes are dropped; the popup sizes
        // it as wrap-content.
        return LayoutInflater.from(context).inflate(R.layout.web_menu_listview, null);
    }

    @Override
    public BaseQuickAdapter onCreateAdapter(int itemViewId, ArrayList<MenuItemBean> itemList) {
        return new MenuListAdapter(itemViewId, itemList);
    }

    @Override
    public RecyclerView findListView(View view) {
        // The layout must contain web_menu_list, since the base constructor calls setAdapter on
        // the result.
        return view.findViewById(R.id.web_menu_list);
    }
}
