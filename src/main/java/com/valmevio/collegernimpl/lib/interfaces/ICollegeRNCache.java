/*
 * Stores jump protocol strings and returns the most recently added one.
 */
package com.valmevio.collegernimpl.lib.interfaces;

/**
 * 缓存跳转协议
 **/
public interface ICollegeRNCache {

    void add(String protocolContent);

    /**
     * 获取最近一次的协议
     */
    String getContent();
}
