/*
 * Lets list code drive either a ListView or a RecyclerView through one set of calls: header and
 * footer counts, the visible range, scrolling and selection, refresh, stopping a scroll, and
 * access to the real ViewGroup.
 */
package com.dortefen.wchat.logic;

import android.view.ViewGroup;

import com.common.gmacs.parse.message.Message;

/**
 * 消息列表视图（ListView 或 RecyclerView）的统一接口，位置都含头部视图。
 */
public interface IView {

    int getHeaderViewsCount();

    int getFooterViewsCount();

    int getLastVisiblePosition();

    int getFirstVisiblePosition();

    void setSelectionFromTop(int position, int offset);

    void smoothScrollToPosition(int position);

    void smoothScrollToPositionFromTop(int position, int offset);

    ViewGroup getRealView();

    void refresh();

    void stopScroll();

    /**
     * 多选模式下显示或隐藏某条消息的选择框；message 为 null 表示全部。
     */
    void setMoreOptionVisibility(Message message, boolean show);
}
