package com.dortefen.wchat.logic.chat.vm;

/**
 * 可排序的消息：按 getComparableKey 升序排列。
 */
public interface ISortableMessage {

    long getComparableKey();
}
