package com.dortefen.mobile.router_base;

/**
 * <p>
 * description: 专门提供给路由返回的结果，区分为OK 与 Error，使用方需要判断对应的逻辑
 * </p>
 */
public interface IRouterResult<T> {

    void onResultOk(T pair);

    /**
     * 如果连接成功返回了后台的错误 或者 客户端内容逻辑错误
     */
    void onResultError(String msg);
}
