/*
 * Groups the two callback kinds that a TalkVM accepts; TalkVV implements the list callback and
 * gets each change as one ordered list.
 */
package com.dortefen.wchat.logic.talk.vm;

import java.util.List;

/**
 * 绑定到 TalkVM 的回调（主线程）。
 */
public interface TalkInterface {

    /**
     * 会话列表变化，参数为排好序的当前列表。
     */
    interface ITalkStatusCallBack extends TalkInterface {
        void onTalkListChanged(List<ITalk> iTalkList);
    }

    /**
     * 未读总数变化。
     */
    interface ITalkUnReadCallBack extends TalkInterface {
        void onUnReadTotal(int count);
    }
}
