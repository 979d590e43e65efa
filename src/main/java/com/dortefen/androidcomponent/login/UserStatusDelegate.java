package com.dortefen.androidcomponent.login;

import com.dortefen.androidcomponent.core.IDelegate;

/**
 * 当前登录的状态信息
 */

public interface UserStatusDelegate extends IDelegate {

  /**
   * 当前登录状态,可能是静默登录，也可能是登出后的登录操作
   */
  void onLogin();

  /**
   * 登出操作，静默登出，登录也有可能失败导致状态变成loging out
   */
  void onLogout();
}
