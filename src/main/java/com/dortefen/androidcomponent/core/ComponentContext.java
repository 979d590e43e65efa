/*
 * Holds service-name keys and a global debug flag, and looks up services by name through the
 * ServiceManager singleton.
 */
package com.dortefen.androidcomponent.core;

/**
 * 组件数据对象
 */

public class ComponentContext {
  public static final  String LIFECYCLE_SERVICE = "ComponentService";
  public static final  String LOGIN_STATE = "login";



  String PERMISSION_SERVICE = "permission";

  public static boolean DEBUG = false;
  public static void openDebug(){
    DEBUG = true;
  }
  public static IService getService(String serviceName) {
    return ServiceManager.getInstance().getService(serviceName);
  }
}
