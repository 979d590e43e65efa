/*
 * Base for one row of a forwarded-message list. It holds what a row needs (client index, content
 * type, the item, query parameters and JSON messages) and returns the view built by initView.
 * Subclasses override initView to inflate and store view, and override setDataForView to fill that
 * view.
 */
package com.android.gmacs.forward.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.gmacs.bean.BatchForwardQueryParams;
import com.common.gmacs.parse.message.BatchForwardMsgItem;

import java.util.List;

/**
 * 转发视图基类
 */

public class ForwardMessageView {
    protected int clientIndex;
    private String contentType;
    protected View view;

    protected BatchForwardMsgItem msgItem;
    protected BatchForwardQueryParams queryParams;
    protected List<String> jsonMsgs;

    /**
     * 创建视图并且初始化视图
     */
    public View createIMView(ViewGroup parent, LayoutInflater inflater) {
        return initView(inflater, parent);
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * 初始化视图，及视图元素
     */
    protected View initView(LayoutInflater inflater, ViewGroup parent) {
        // The base version inflates nothing and returns the view field, which stays null unless a
        // subclass sets it.
        return view;
    }

    public void setClientIndex(int clientIndex) {
        this.clientIndex = clientIndex;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 为视图设置数据: 具体式样数据以对应类型为准
     */
    public void setDataForView(BatchForwardMsgItem item) {
        this.msgItem = item;
    }

    /**
     * 设置json数据列表
     */
    public void setJsonMsgs(List<String> jsonMsgs) {
        this.jsonMsgs = jsonMsgs;
    }

    /**
     * 设置请求聊天记录使用的参数
     */
    public void setQueryParam(BatchForwardQueryParams queryParams) {
        this.queryParams = queryParams;
    }
}
