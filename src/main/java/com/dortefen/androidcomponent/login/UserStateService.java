/*
 * Loads every UserStatusDelegate that ServiceLoader finds into a map keyed by tag, and passes
 * onLogin and onLogout to all of them. init must run before those calls can reach the discovered
 * delegates. register and unRegister add or remove one delegate by its tag.
 */
package com.dortefen.androidcomponent.login;

import android.content.Context;

import com.dortefen.androidcomponent.core.IService;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 登录状态服务
 */

public class UserStateService extends IService<UserStatusDelegate> implements UserStatusDelegate{
  private static final String TAG = UserStateService.class.getSimpleName();
  /**
   * HashMap gives no call order across delegates, and a later delegate with an equal tag replaces
   * the earlier one.
   */
  private Map<String,UserStatusDelegate> mLoginStateDelegates = new HashMap<>();
  @Override public String getKey() {
    return TAG;
  }

  @Override public void init(Context context) {
     ServiceLoader<UserStatusDelegate> stateDelegates = ServiceLoader.load(UserStatusDelegate.class);
     for(UserStatusDelegate delegate:stateDelegates){
       // Unlike ComponentService, no process filter applies here, and a null tag is used as is
       // rather than replaced by the class name.
       mLoginStateDelegates.put(delegate.getTag(),delegate);
     }
  }

    @Override
    public String getTag() {
        return "UserStatus";
    }

    @Override
  public void unRegister(UserStatusDelegate service) {
    mLoginStateDelegates.remove(service.getTag());
  }

  @Override public void register(UserStatusDelegate service) {
     mLoginStateDelegates.put(service.getTag(),service);
  }

  @Override public void onLogin() {
     for(UserStatusDelegate delegate : mLoginStateDelegates.values()){
       delegate.onLogin();
     }
  }

  @Override public void onLogout() {
    for(UserStatusDelegate delegate : mLoginStateDelegates.values()){
      delegate.onLogout();
    }
  }
}
