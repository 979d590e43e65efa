package com.zenvelor.core;

/**
 * 标记接口：实现类通过注册表按名字查找，混淆时须保留。
 */
public interface IUnProguard {
}
