/*
 * Supplies the same two counts that IView declares, so a RecyclerView setup can report them.
 */
package com.dortefen.wchat.logic.chat.vv;

/**
 * RecyclerView 的头部、尾部视图个数（RecyclerView 本身不区分）。
 */
public interface IRecyclerViewHeaderAndFooter {

    int getHeaderViewsCount();

    int getFooterViewsCount();
}
