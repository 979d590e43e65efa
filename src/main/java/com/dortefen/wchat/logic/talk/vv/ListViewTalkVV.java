/*
 * Talk list screen backed by a ListView. init stores the view, wraps it in a ListViewBridge and
 * then runs the base TalkVV setup. Each change to the displayed list refreshes through the bridge,
 * and scrollToNextUnreadTalk converts between ListView positions and TalkVV item positions.
 */
package com.dortefen.wchat.logic.talk.vv;

import android.widget.ListView;

import androidx.lifecycle.LifecycleOwner;

import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.ListViewBridge;

/**
 * 用 ListView 显示的会话列表；列表变化时刷新 ListView 的适配器。
 */
public class ListViewTalkVV extends TalkVV {

    private ListView listView;
    private ListViewBridge bridge;

    public ListViewTalkVV(WChatClient client) {
        super(client);
    }

    /**
     * 适配器要先设置到 listView 上。
     */
    public void init(LifecycleOwner lifecycleOwner, ListView listView, int[] talkTypes, boolean enableSplitTalk) {
        this.listView = listView;
        // A null list view leaves bridge null, which turns both refresh and scrolling into no-ops.
        this.bridge = listView == null ? null : new ListViewBridge(listView);
        init(lifecycleOwner, talkTypes, enableSplitTalk);
    }

    @Override
    protected void onDisplayedTalksChanged() {
        if (bridge != null) {
            bridge.refresh();
        }
    }

    @Override
    public void scrollToNextUnreadTalk() {
        if (listView == null || bridge == null) {
            return;
        }
        int headers = listView.getHeaderViewsCount();
        // ListView positions include header views and TalkVV positions do not, so headers are
        // taken off here and added back when selecting. Example: with 1 header and first visible
        // position 3, the search starts after item 2, and a hit at item 5 selects ListView
        // position 6. Math.max keeps the start at 0 when a header is the first visible row.
        int first = listView.getFirstVisiblePosition() - headers;
        int next = findNextUnreadPosition(Math.max(first, 0));
        if (next >= 0) {
            bridge.setSelectionFromTop(next + headers, 0);
        }
    }
}
