package com.dortefen.mobile.router_base;

/**
 * <p>
 * description: 提供一个超级实体类，主要是想放一下额外的字段
 * </p>
 */
public interface ISuperDomain {

    /**
     * 提供单个或者多个对象参数
     */
    Object extra();
}
