/*
 * Starts the framework services in a fixed order. First the lifecycle ComponentService is added
 * under LIFECYCLE_SERVICE, then UserStateService under LOGIN_STATE, and only then is
 * addSubscribeService called. Each service is created and stored through the ServiceManager
 * singleton. postEvent and cancelEvent pass events straight to that same singleton.
 */
package com.dortefen.androidcomponent.core;

import android.content.Context;

import com.dortefen.androidcomponent.lifecycle.ComponentService;
import com.dortefen.androidcomponent.login.UserStateService;

/**
 * 系统服务中心
 */

public class SystemServer {

  /**
   * 开启系统服务
   * @param context
   */
  public static void start(Context context){
    startBootstrapServices(context);
    startOtherService(context);
    ServiceManager.getInstance().addSubscribeService();
  }

  public static void postEvent(Object event){
     ServiceManager.getInstance().postEvent(event);
  }
  public static void cancelEvent(Object event){
    ServiceManager.getInstance().cancelEvent(event);
  }
  private static void startCoreService(){

  }

  private static void  startBootstrapServices(Context context){
      // The instance is built by ServiceManager from the class, not with new, and is stored under
      // the same key that ComponentContext.getService looks up.
      IService comService = ServiceManager.getInstance().newInstanceService(ComponentService.class);
      ServiceManager.getInstance().addService(context,ComponentContext.LIFECYCLE_SERVICE,comService);
  }

  private static void startOtherService(Context context){
    IService loginStatusService = ServiceManager.getInstance().newInstanceService(UserStateService.class);

    ServiceManager.getInstance().addService(context, ComponentContext.LOGIN_STATE,loginStatusService);
  }

}
