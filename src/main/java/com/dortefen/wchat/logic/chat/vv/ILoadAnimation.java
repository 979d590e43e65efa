/*
 * Single-method callback handed to startLoadBackwardsAnimation, so the real load is deferred until
 * the screen calls back.
 */
package com.dortefen.wchat.logic.chat.vv;

/**
 * 加载更早消息的动画结束后回调，开始真正加载。
 */
public interface ILoadAnimation {

    void onLoadMore();
}
