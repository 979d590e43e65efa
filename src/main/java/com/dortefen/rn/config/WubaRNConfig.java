/*
 * Holds the handler objects a host app supplies. A subclass implements the factory methods, and
 * init calls each one once and caches the results in fields that the getters return. Getters
 * return null before init, and whenever a factory returns null. The net, header and common-info
 * factories must be implemented, while the log, action-log and activity-animation factories are
 * optional and return null by default.
 */
package com.dortefen.rn.config;

import androidx.annotation.Nullable;

/**
 * 配置类，由子类提供各个处理器的实现。
 */
public abstract class WubaRNConfig {
    private IWubaRNNetHandler netHandler;
    private IWubaRNHeaderHandler headerHandler;
    private IWubaRNCommonInfoHandler commonInfoHandler;
    private IWubaRNLogHandler logHandler;
    private IWubaActionLogHandler actionLogHandler;
    private IWubaRNActivityAnimHandler activityAnimHandler;

    /**
     * Must run before any getter is used; calling it again replaces every cached handler with
     * fresh factory results.
     */
    public void init() {
        netHandler = createNetHandler();
        headerHandler = createHeaderHandler();
        commonInfoHandler = createCommonInfoHandler();
        logHandler = createLogHandler();
        actionLogHandler = createActionLogHandler();
        activityAnimHandler = createActivityAnimHandler();
    }

    @Nullable
    public IWubaRNNetHandler getWubaRNNetHandler() {
        return netHandler;
    }

    @Nullable
    public IWubaRNHeaderHandler getWubaRNHeaderHandler() {
        return headerHandler;
    }

    @Nullable
    public IWubaRNCommonInfoHandler getWubaRNCommonInfoHandler() {
        return commonInfoHandler;
    }

    @Nullable
    public IWubaRNLogHandler getWubaRNLogHandler() {
        return logHandler;
    }

    @Nullable
    public IWubaActionLogHandler getWubaActionLogHandler() {
        return actionLogHandler;
    }

    @Nullable
    public IWubaRNActivityAnimHandler getWubaRNActivityAnimHandler() {
        return activityAnimHandler;
    }

    /**
     * 创建网络请求处理类
     */
    @Nullable
    protected abstract IWubaRNNetHandler createNetHandler();

    @Nullable
    protected abstract IWubaRNHeaderHandler createHeaderHandler();

    @Nullable
    protected abstract IWubaRNCommonInfoHandler createCommonInfoHandler();

    /**
     * Returns null by default, so getWubaRNLogHandler stays null unless a subclass overrides this.
     */
    protected IWubaRNLogHandler createLogHandler() {
        return null;
    }

    protected IWubaActionLogHandler createActionLogHandler() {
        return null;
    }

    protected IWubaRNActivityAnimHandler createActivityAnimHandler() {
        return  null;
    }
}
