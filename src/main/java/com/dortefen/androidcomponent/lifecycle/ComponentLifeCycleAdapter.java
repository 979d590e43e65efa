/*
 * Implements every lifecycle callback as a no-op, so a delegate overrides only the callbacks it
 * needs.
 */
package com.dortefen.androidcomponent.lifecycle;

import android.app.Application;
import android.content.res.Configuration;

/**
 * 生命周期处理，方便开发者
 */

public class ComponentLifeCycleAdapter implements ComponentLifeCycleDelegate {
  @Override
  public void onAppCreate(Application context, String processName) {}

  @Override
  public void onTerminate(Application context, String processName) {}

  @Override
  public void onConfigurationChanged(Application context, String processName,
      Configuration newConfig) {}

  @Override
  public void onLowMemory(Application context, String processName) {}

  @Override
  public void onTrimMemory(Application context, String processName, int level) {}

  /**
   * A null key means ComponentService.register and unRegister use the map's null key for this
   * delegate.
   */
  @Override
  public String getKey() {
    return null;
  }

  /**
   * A null tag makes ComponentService.init store the delegate under its simple class name.
   */
  @Override
  public String getTag() {
    return null;
  }
}
