package com.dortefen.wmda.analysis.api;

import java.util.HashMap;

/**
 * 数据分析客户端（DataAnalysisApi.create 创建），一个 appId/appKey 一个
 */
public interface IDataAnalysisClient {

    /**
     * 记录一条自定义事件，attributes 为事件属性（可为 null）
     */
    void trackEvent(String eventId, HashMap<String, String> attributes);

    /**
     * 记录页面浏览：pageId 成为当前页面，并记一条 "pageview" 事件；之后的事件都带上当前页面
     */
    void trackPageView(String pageId);
}
