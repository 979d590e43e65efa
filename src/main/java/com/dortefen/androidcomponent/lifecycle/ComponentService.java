/*
 * Finds lifecycle delegates with ServiceLoader and keeps only those whose ProcessAnnotation names
 * the current process. It stores them in an ordered map and passes onAppCreate to each of them. It
 * is itself a ComponentLifeCycleDelegate, so its owner calls init first and then its lifecycle
 * methods. register and unRegister add or remove single delegates by getKey.
 */
package com.dortefen.androidcomponent.lifecycle;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.androidcomponent.core.ComponentContext;
import com.dortefen.androidcomponent.core.IService;
import com.dortefen.androidcomponent.core.ProcessAnnotation;
import com.dortefen.androidcomponent.util.ProcessUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 组件服务的生命周期
 */

public class ComponentService extends IService<ComponentLifeCycleDelegate> implements ComponentLifeCycleDelegate{
  private static final String TAG = ComponentService.class.getSimpleName();
  /**
   * LinkedHashMap keeps insertion order, so onAppCreate reaches delegates in the order
   * ServiceLoader returned them. A second delegate with the same tag replaces the first but keeps
   * the first one's position.
   */
  private  Map<String,ComponentLifeCycleDelegate> mLifeCycleDelegates = new LinkedHashMap<>();

  @Override public String getKey() {
    return null;
  }

  @Override public void init(Context context) {
    ServiceLoader<ComponentLifeCycleDelegate> lifeCycleDelegates
        = ServiceLoader.load(ComponentLifeCycleDelegate.class);
  String currentProcess = ProcessUtil.getCruProcessName(context);
    for(ComponentLifeCycleDelegate delegate : lifeCycleDelegates){
      ProcessAnnotation lifecycleProcess =  delegate.getClass().getAnnotation(ProcessAnnotation.class);
      // A delegate without ProcessAnnotation is skipped; later delegates are still loaded.
      if(null == lifecycleProcess){
        // Without the annotation there are no process names to match, so the delegate cannot be
        // kept.
        continue;
      }
      String[] processNames = lifecycleProcess.processName();
      // A name listed twice just puts the same entry again, which is harmless.
      for(String processName:processNames){
        // TextUtils.equals accepts null, so a null current process name matches none of the
        // annotation's names.
        if(TextUtils.equals(processName,currentProcess)){
          // Example: a delegate class LoginLifecycle whose getTag returns null is stored under
          // "LoginLifecycle".
          String tag = delegate.getTag() == null ? delegate.getClass().getSimpleName():delegate.getTag();
          mLifeCycleDelegates.put(tag,delegate);
        }
      }
    }
    // Logging is off unless ComponentContext.openDebug ran before init.
    if(ComponentContext.DEBUG){
      for(Map.Entry<String,ComponentLifeCycleDelegate> entry:mLifeCycleDelegates.entrySet()){
        Log.d(TAG,"当前进程:" + ProcessUtil.getCruProcessName(context)+  ",组件名称:" + entry.getKey()+ ",组件代理:" +entry.getValue());
      }
    }

  }

  @Override public void unRegister(ComponentLifeCycleDelegate service) {
     // Removes by getKey, so it only undoes entries that register stored under that same key.
     mLifeCycleDelegates.remove(service.getKey());
  }

  @Override public void register(ComponentLifeCycleDelegate service) {
    mLifeCycleDelegates.put(service.getKey(),service);
  }

  @Override public void onAppCreate(Application context, String processName) {
    for(ComponentLifeCycleDelegate delegate: mLifeCycleDelegates.values()){
       delegate.onAppCreate(context,processName);
    }
  }

  @Override
  public void onTerminate(Application context, String processName) {

  }

  @Override
  public void onConfigurationChanged(Application context, String processName,
      Configuration newConfig) {

  }

  @Override public void onLowMemory(Application context, String processName) {

  }

  @Override
  public void onTrimMemory(Application context, String processName, int level) {

  }

  @Override
  public String getTag() {
    return "Component Service";
  }
}
