package com.dortefen.androidcomponent.core;

/**
 * 组件代理接口，所有当前组件提供的功能需要实现该接口
 */
public interface IDelegate {

  /**
   * 获取当前组件的Key,不要有重复
   *
   * @return
   */
  String getKey();

  /**
   * 当前处理机制的代理名称
   * @return
   */
  String getTag();

}
