/*
 * Base for services that start with a Context and keep delegates of type T, added and removed
 * through register and unRegister.
 */
package com.dortefen.androidcomponent.core;

import android.content.Context;

/**
 * 服务接口，只提供涉及到数据处理类的服务,涉及到UI等类的在
 * 定义出接口，通过事件代理实现即可
 */

public abstract class IService<T extends IDelegate> {

  public abstract void init(Context context);

  public abstract void unRegister(T service);

  public abstract void register(T service);
}
