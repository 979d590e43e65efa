/*
 * Base for a popup menu of MenuItemBean rows in a RecyclerView inside a focusable PopupWindow.
 * Subclasses supply the root view, adapter and list view; the constructor builds them, wires item
 * clicks to a WebNavBarListener using each item's key, then wraps the root in the popup. Every
 * item selection or MENU key press while shown dismisses the popup.
 */
package com.valmevio.weblib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.valmevio.weblib.bean.MenuItemBean;
import com.valmevio.weblib.listerens.WebNavBarListener;
import com.dortefen.mobile.plugin.weblib.R;

import java.util.ArrayList;

abstract public class IPopMenuView {
    public WebNavBarListener mListener;
    public BaseQuickAdapter mAdapter;
    public ArrayList<MenuItemBean> mItemList;
    public View view;
    public RecyclerView mListView;
    public Context mContext;
    public PopupWindow mPopupWindow;

    /**
     * Order matters: initView must create view and mAdapter before initListener uses them, and the
     * popup wraps view last. The abstract hooks run inside this constructor, before any subclass
     * constructor body or field initializer, so implementations must not read their own instance
     * fields.
     */
    public IPopMenuView(Context context, ArrayList<MenuItemBean> itemList) {
        mContext = context;
        mItemList = itemList;
        initView(mContext);
        initListener(view);
        // Focusable so the popup takes input and receives key events while shown.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    private void initListener(View view) {
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                MenuItemBean menuItemBean = (MenuItemBean) mAdapter.getItem(position);
                // The listener is read at click time, so it may be set after construction; with
                // none set, a click only dismisses.
                if (mListener != null) {
                    mListener.onItemClick(view, position, menuItemBean.getKey());
                }
                mPopupWindow.dismiss();
            }
        });
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pressing MENU while open closes the popup and consumes the key; other keys pass
                // through.
                if ((keyCode == KeyEvent.KEYCODE_MENU) && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    abstract public View onCreateView(Context context);

    abstract public BaseQuickAdapter onCreateAdapter(int itemViewId, ArrayList<MenuItemBean> itemList);

    abstract public RecyclerView findListView(View view);

    private void initView(Context context) {
        view = onCreateView(context);
        // Focusable in touch mode so the root view can receive the key events handled in
        // initListener.
        view.setFocusableInTouchMode(true);
        mAdapter = onCreateAdapter(R.layout.web_menu_item, mItemList);
        mListView = findListView(view);
        mListView.setAdapter(mAdapter);
        mListView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        mListView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

    }

    public void addItem(MenuItemBean item) {
        // Appends to the list handed to the adapter and refreshes every row, not just the new one.
        mItemList.add(item);
        mAdapter.notifyDataSetChanged();
    }

    public void addList(ArrayList<MenuItemBean> itemList) {
        mItemList.addAll(itemList);
        mAdapter.notifyDataSetChanged();
    }


    public void showAsDropDown(View anchor) {
        mPopupWindow.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        mPopupWindow.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void setOnItemSelectedListener(WebNavBarListener listener) {
        mListener = listener;
    }
}
