/*
 * Adapts one ListView to IChatView: the constructor builds the adapter and the load-more header
 * and footer and attaches them, and each interface method forwards to one of these three. Paging
 * goes to the header, footer visibility to the footer, and selection, row refresh and checkbox
 * visibility to the adapter.
 */
package com.android.gmacs.chat.view;

import android.view.View;
import android.widget.ListView;

import com.android.gmacs.bean.BatchForwardMsgModel;
import com.android.gmacs.chat.view.widget.LoadMoreFooter;
import com.android.gmacs.chat.view.widget.LoadMoreHeader;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.logic.ListViewBridge;
import com.dortefen.wchat.logic.chat.vv.ListViewChatVV;

import java.util.List;

class ListViewDelegate extends ListViewBridge implements IChatView {

    private WChatListViewAdapter adapter;
    private LoadMoreHeader headerView;

    private LoadMoreFooter footerView;

    ListViewDelegate(ListView listView, ListViewChatVV chatVV, IMMessageListener messageListener, MoreActionListener moreActionListener) {
        super(listView);
        adapter = new WChatListViewAdapter(listView.getContext(), chatVV, messageListener, moreActionListener);
        headerView = new LoadMoreHeader(listView.getContext());
        footerView = new LoadMoreFooter(listView.getContext());
        // Header and footer are added before setAdapter, the order older Android versions require
        // for ListView.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
    }

    /**
     * Returns the adapter built in the constructor, the one the list shows.
     */
    public WChatListViewAdapter getAdapter() {
        return adapter;
    }


    @Override
    public List<BatchForwardMsgModel> getSelectedMsgsProvider() {
        return adapter.getMultiSelectedMsgs();
    }

    @Override
    public void hideFooter() {
        footerView.hide();
    }

    @Override
    public void refresh(int position, View itemView) {
        adapter.refreshItemView(position, itemView);
    }

    @Override
    public void setMoreOptionVisibility(Message message, boolean visible) {
        adapter.setMsgCheckBoxVisible(message, visible);
    }

    @Override
    public void showFooter() {
        footerView.show();
    }

    @Override
    public void startLoadMore(IPaging.LoadMoreListener listener) {
        headerView.start(listener);
    }

    @Override
    public void stopLoadMore() {
        headerView.stop();
    }
}
