/*
 * Connects a WChatRecyclerView to the RecyclerViewChatVV chat logic. The constructor builds a
 * WChatViewAdapter from the chat logic and both listeners, then lays the list out vertically and
 * attaches the adapter. It also registers this delegate with the chat logic as its header and
 * footer handler, and adds a load-more header and footer view. Afterwards, the IChatView calls for
 * selection, checkbox visibility and item refresh go to the adapter. The header and footer calls
 * go to the two load-more views or read counts from the recycler view.
 */
package com.wb.college.imimpl.kit.delegate

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.android.gmacs.bean.BatchForwardMsgModel
import com.android.gmacs.chat.view.IChatView
import com.android.gmacs.chat.view.IMMessageListener
import com.android.gmacs.chat.view.IPaging
import com.android.gmacs.chat.view.widget.LoadMoreFooter
import com.android.gmacs.chat.view.widget.LoadMoreHeader
import com.android.gmacs.chat.view.widget.MoreActionListener
import com.android.gmacs.widget.recycler.WChatRecyclerView
import com.common.gmacs.parse.message.Message
import com.wb.college.imimpl.kit.adapter.WChatViewAdapter
import com.dortefen.wchat.logic.RecyclerViewBridge
import com.dortefen.wchat.logic.chat.vv.IRecyclerViewHeaderAndFooter
import com.dortefen.wchat.logic.chat.vv.RecyclerViewChatVV

/**
 * The two listeners are used only to build the adapter; the delegate keeps no reference to them.
 */
class WChatRecyclerViewDelegate(recycleView: WChatRecyclerView, chatVV: RecyclerViewChatVV, listener: IMMessageListener, moreActionListener: MoreActionListener) : RecyclerViewBridge(recycleView), IChatView, IRecyclerViewHeaderAndFooter {
    private var recyclerView: WChatRecyclerView
    private var chatVV: RecyclerViewChatVV
    val adapter: WChatViewAdapter
    private val loadMoreFooter: LoadMoreFooter
    private val loadMoreHeader: LoadMoreHeader
    override fun getSelectedMsgsProvider(): List<BatchForwardMsgModel> {
        return adapter.getMultiSelectMsg()
    }

    override fun setMoreOptionVisibility(selectedMessage: Message?, isVisible: Boolean) {
        adapter.setMsgCheckBoxVisible(selectedMessage, isVisible)
    }

    /**
     * Finds the holder of a view the recycler view is currently showing and has the adapter update
     * it for the given position, so the view must be a child of recyclerView.
     */
    override fun refresh(position: Int, view: View) {
        adapter.updateItemAtPosition(position, recyclerView.getChildViewHolder(view))
    }

    override fun hideFooter() {
        loadMoreFooter.hide()
    }

    /**
     * Loading more is driven by the header view, which receives the listener to notify;
     * stopLoadMore calls stop on the same header.
     */
    override fun startLoadMore(loadMoreListener: IPaging.LoadMoreListener?) {
        loadMoreHeader.start(loadMoreListener)
    }

    override fun showFooter() {
        loadMoreFooter.show()
    }

    override fun getFooterViewsCount(): Int {
        return recyclerView.footerViewsCount
    }

    override fun getHeaderViewsCount(): Int {
        return recyclerView.headerViewsCount
    }

    override fun stopLoadMore() {
        loadMoreHeader.stop()
    }

    /**
     * Turns off the overscroll effect, uses a vertical, non-reversed linear layout and attaches
     * the adapter, so the adapter must already exist; it then registers this delegate with chatVV.
     */
    private fun setupRecyclerView(recyclerView: WChatRecyclerView) {
        this.recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        val linearLayoutManager = LinearLayoutManager(
            recyclerView.context,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setAdapter(adapter)
        chatVV.setIRecyclerViewHeaderAndFooter(this)
    }

    /**
     * adapter is assigned before setupRecyclerView attaches it; the header and footer views are
     * created with the recycler view's context and then added to it.
     */
    init {
        this.recyclerView = recycleView
        this.chatVV = chatVV
        adapter = WChatViewAdapter(recycleView.context, chatVV, listener, moreActionListener)
        setupRecyclerView(recycleView)
        loadMoreHeader = LoadMoreHeader(recycleView.context)
        loadMoreFooter = LoadMoreFooter(recycleView.context)
        recycleView.addHeaderView(loadMoreHeader)
        recycleView.addFooterView(loadMoreFooter)
    }
}
