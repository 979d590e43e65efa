/*
 * Package-private, single-method callback, so only classes in this package can implement it.
 */
package com.dortefen.wchat.logic.chat.vv;

/**
 * 列表完成一次布局。
 */
interface ILayoutCallback {

    void onLayout();
}
