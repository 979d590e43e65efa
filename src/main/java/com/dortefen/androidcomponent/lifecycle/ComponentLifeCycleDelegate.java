/*
 * Callbacks for application lifecycle changes, each given the Application and the process name,
 * plus IDelegate's key and tag; ComponentService finds implementations through ServiceLoader.
 */
package com.dortefen.androidcomponent.lifecycle;

import android.app.Application;
import android.content.res.Configuration;

import com.dortefen.androidcomponent.core.IDelegate;

/**
 * 生命周期组件，只要该生命周期发生变化，就会对其进行回调
 */
public interface ComponentLifeCycleDelegate extends IDelegate{
  void onAppCreate(Application context, String processName);
  void onTerminate(Application context, String processName) ;
  void onConfigurationChanged(Application context, String processName, Configuration newConfig);
  void onLowMemory(Application context, String processName);
  void onTrimMemory(Application context, String processName, int level);
}
