/*
 * Routes requests to activities, fragments and providers, and loads the generated route and
 * interceptor tables they rely on. init fills Warehouse from generated classes, either scanned or
 * read from a SharedPreferences cache, and then creates the global interceptor service. The go
 * methods move to a pool thread, run optional dump interceptors, and build an Intent through a
 * validator and processor chain. The Context path then runs the global interceptors unless the
 * request is green-channel, and every path posts the start to the main thread. getProvider and
 * getFragment run their chains synchronously on the caller's thread and report outcomes through
 * dispatchResponse to the request's callback.
 */
package com.dortefen.mobile.middle.mis.base.route;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dortefen.mobile.middle.mis.base.route.chain.ContextValidator;
import com.dortefen.mobile.middle.mis.base.route.chain.FragmentProcessor;
import com.dortefen.mobile.middle.mis.base.route.chain.FragmentValidator;
import com.dortefen.mobile.middle.mis.base.route.chain.IntentProcessor;
import com.dortefen.mobile.middle.mis.base.route.chain.IntentValidator;
import com.dortefen.mobile.middle.mis.base.route.chain.ProviderProcessor;
import com.dortefen.mobile.middle.mis.base.route.chain.RealInterceptorsChain;
import com.dortefen.mobile.middle.mis.base.route.table.InterceptorTable;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;
import com.dortefen.mobile.middle.mis.base.route.thread.DefaultPoolExecutor;
import com.dortefen.mobile.middle.mis.base.route.util.ClassUtil;
import com.dortefen.mobile.middle.mis.base.route.util.Consts;
import com.dortefen.mobile.middle.mis.base.route.util.PackageUtil;
import com.dortefen.mobile.middle.mis.base.route.util.RLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>作用：MRouter的内部实现，客户端不用直接接触</p>
 */

public class _Router extends AbsRouter {

  /**
   * Private, so instances come only from createInstance; each one carries its own routeRequest,
   * while the services and processors below are static and shared.
   */
  private _Router() {}

  /**
   * Replaced on each successful init; getProvider and startIntentAsync call it for any
   * non-green-channel request, so init must have completed before those run.
   */
  static InterceptService<IInterceptor> interceptService;
  /**
   * Static, so a service set by addDumpInterceptors on one instance is read by runInterceptors on
   * every instance; null means dump interceptors are skipped.
   */
  private static InterceptService<DumpInterceptor> dumpInterceptService;
  /**
   * volatile so a flag set by enableDebugLog on one thread is seen by init on another.
   */
  private static volatile boolean debugEnabled = false;
  private static final String logTag = _Router.class.getSimpleName();

  //各种处理器
  private static final ContextValidator contextValidator = new ContextValidator();
  /**
   * One instance of each validator and processor is passed into every chain built below, so chains
   * from different instances and pool threads share them.
   */
  private static final IntentValidator intentValidator = new IntentValidator();
  private static final IntentProcessor intentProcessor = new IntentProcessor();

  private static final FragmentValidator fragmentValidator = new FragmentValidator();
  private static final FragmentProcessor fragmentProcessor = new FragmentProcessor();

  private static final ProviderProcessor providerProcessor = new ProviderProcessor();

  /**
   * 初始化动作，加载路由表和拦截器表
   * @param app application
   */
  public void init(Context app) {
    try {
      // beforeLoad and afterLoad bracket the registration loop, in which the table classes write
      // into Warehouse.routes and Warehouse.interceptors.
      Warehouse.beforeLoad();
      Set<String> routerMap;
      // A rescan happens in debug mode or when PackageUtil reports a new app version; otherwise
      // the class list comes from the cache, which avoids scanning the package on every start.
      if (debuggable() || PackageUtil.isNewVersion(app)) {
        //调试模式或版本更新后重新扫描，并且存入缓存
        routerMap = ClassUtil.getFileNameByPackageName(app, Consts.APT_PACKAGE_NAME);
        // An empty scan result is not written, so the earlier cached set stays, while
        // updateVersion below still records the current version.
        if (!routerMap.isEmpty()) {
          app.getSharedPreferences(Consts.SP_CACHE_NAME, Context.MODE_PRIVATE).edit().putStringSet(Consts.ROUTER_MAP_KEY, routerMap).apply();
        }
        PackageUtil.updateVersion(app);
      } else {
        //从缓存中读取
        SharedPreferences sharedPreferences = app.getSharedPreferences(Consts.SP_CACHE_NAME, Context.MODE_PRIVATE);
        // The stored set is copied because Android says the set returned by getStringSet must not
        // be modified; a missing key yields an empty set, so no tables load.
        routerMap = new HashSet<>(sharedPreferences.getStringSet(Consts.ROUTER_MAP_KEY, new HashSet<String>()));
      }
      // Only names ending in RouteTable or InterceptorTable are instantiated, and each needs an
      // accessible no-arg constructor for newInstance; a failure in one class is printed and
      // skipped, so the rest still register.
      for (String className: routerMap) {
        try {
          //注册路由表
          if (className.endsWith("RouteTable")) {
            ((RouteTable) Class.forName(className).newInstance()).handle(Warehouse.routes);
          } else if (className.endsWith("InterceptorTable")) {
            //注册拦截器表
            ((InterceptorTable) Class.forName(className).newInstance()).handle(Warehouse.interceptors);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      Warehouse.afterLoad();
      initInterceptService();
    } catch (Exception e) {
      // An exception outside the table loop skips initInterceptService, so interceptService keeps
      // its previous value.
      e.printStackTrace();
    }
  }

  /**
   * 初始化拦截服务
   */
  private void initInterceptService() {
    // A new service replaces the static one on each successful init, and init(null) hands it no
    // interceptor list from this side.
    interceptService = new InterceptServiceImp();
    interceptService.init(null);
  }

  public static boolean debuggable() {
    // Besides gating logs, a true value forces init to rescan the package on every call.
    return debugEnabled;
  }

  protected static synchronized void enableDebugLog() {
    // Only ever set to true; nothing here turns debug back off.
    debugEnabled = true;
    RLog.i(logTag, "MRouer openLog");
  }

  /**
   * 创建 路由实例
   */
  protected static _Router createInstance() {
    return new _Router();
  }

  @Override
  public void go(final Context context) {
    // Both callbacks run on a pool thread; the Intent is built there, and startIntentAsync then
    // queues a second pool task for the global interceptors before the main-thread start.
    runInterceptors(new InterceptorCallback() {
      @Override
      public void onContinue(RouteRequest request) {
        Intent intent = buildIntent(context);//入参是context，但有可能是activity，startActivityForResult才需要
        // A null Intent means the chain failed and buildIntent has already dispatched that
        // response, so nothing starts.
        if (intent != null) {
          startIntentAsync(context, intent);
        }
      }

      @Override
      public void onIntercept(RouteRequest request, String msg) {
        dispatchResponse(RouteResponse.assemble(RouteStatus.INTERCEPT, msg));
      }
    });
  }


  /**
   * 在主线程启动intent
   * @param context
   * @param intent
   */
  final void startIntentOnMainThread(final Context context, final Intent intent) {
    // Starts are posted to the main looper because every caller runs on a pool thread.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (intent != null) {
          Bundle options = routeRequest.getActivityOptionsBundle();
          if (context instanceof Activity) {
            // The request code goes through unchanged; with Android's startActivityForResult, a
            // negative code starts the activity without expecting a result.
            ActivityCompat.startActivityForResult((Activity) context, intent, routeRequest.getRequestCode(), options);

            // The transition is overridden only when both animation ids are non-negative; for
            // example, enter 0 with exit -1 keeps the default transition.
            if (routeRequest.getEnterAnim() >= 0 && routeRequest.getExitAnim() >= 0) {
              ((Activity) context).overridePendingTransition(routeRequest.getEnterAnim(), routeRequest.getExitAnim());
            }
          } else {
            // 非Activity上下文需要在新任务栈中启动
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Options are passed only on API 16 and later, where startActivity accepts a Bundle;
            // older devices start without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              context.startActivity(intent, options);
            } else {
              context.startActivity(intent);
            }
          }
        }
      }
    });
  }

  @Override
  public void go(final Fragment fragment) {
    runInterceptors(new InterceptorCallback() {
      @Override
      public void onContinue(RouteRequest request) {
        Intent intent = buildIntent(fragment);
        // The Intent is handed on even when null, because the posted task checks it; this path
        // skips startIntentAsync, so no global interceptors run and no success response is
        // dispatched.
        startFragmentIntent(fragment, intent);
      }

      @Override
      public void onIntercept(RouteRequest request, String msg) {
        dispatchResponse(RouteResponse.assemble(RouteStatus.INTERCEPT, msg));
      }
    });

  }

  private void startFragmentIntent(final Fragment fragment, final Intent intent) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (intent != null) {
          Bundle options = routeRequest.getActivityOptionsBundle();
          // A negative request code selects startActivity; zero or more requests a result, which
          // comes back to the fragment's onActivityResult.
          if (routeRequest.getRequestCode() < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              fragment.startActivity(intent, options);
            } else {
              fragment.startActivity(intent);
            }
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              fragment.startActivityForResult(intent, routeRequest.getRequestCode(), options);
            } else {
              fragment.startActivityForResult(intent, routeRequest.getRequestCode());
            }
          }

          // Also requires a host activity, since getActivity returns null for a detached fragment.
          if (routeRequest.getEnterAnim() >= 0 && routeRequest.getExitAnim() >= 0 && fragment.getActivity() != null) {
            fragment.getActivity().overridePendingTransition(routeRequest.getEnterAnim(), routeRequest.getExitAnim());
          }
        }
      }
    });
  }

  @Override
  public void go(final androidx.fragment.app.Fragment fragment) {
    runInterceptors(new InterceptorCallback() {
      @Override
      public void onContinue(RouteRequest request) {
        Intent intent = buildIntent(fragment);
        // As with the framework fragment, this path runs neither the global interceptors nor the
        // success dispatch.
        startSupportFragmentIntent(fragment, intent);
      }

      @Override
      public void onIntercept(RouteRequest request, String msg) {
        dispatchResponse(RouteResponse.assemble(RouteStatus.INTERCEPT, msg));
      }
    });
  }

  private void startSupportFragmentIntent(final androidx.fragment.app.Fragment fragment, final Intent intent) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (intent != null) {
          Bundle options = routeRequest.getActivityOptionsBundle();
          if (routeRequest.getRequestCode() < 0) {
            // The androidx Fragment methods take the options Bundle directly, so there is no
            // API-level branch here.
            fragment.startActivity(intent, options);
          } else {
            fragment.startActivityForResult(intent, routeRequest.getRequestCode(), options);
          }

          if (routeRequest.getEnterAnim() >= 0 && routeRequest.getExitAnim() >= 0 && fragment.getActivity() != null) {
            fragment.getActivity().overridePendingTransition(routeRequest.getEnterAnim(), routeRequest.getExitAnim());
          }
        }
      }
    });
  }

  @Override
  public <T> T navigation(Context context) {
    // Context navigation returns a provider rather than starting an Activity, sharing
    // getProvider's chain and interception.
    return getProvider(context);
  }

  @Override
  public <T> T getProvider(Object object) {
    List<RouterInterceptor> checkList = new ArrayList<>();
    // Only providerProcessor runs, with no context validation, so object is passed to the
    // processor as given.
    Collections.addAll(checkList, providerProcessor);
    RealInterceptorsChain chain = new RealInterceptorsChain(object, routeRequest, checkList);
    final RouteResponse response = chain.process();
    // A one-element array lets the anonymous callback record an interception; it is read right
    // after doIntercepts returns, so only a callback made before that return makes this method
    // return null.
    final boolean[] intercepted = {false};
    if (!routeRequest.isGreenChannel()) {
      interceptService.doIntercepts(routeRequest, new InterceptorCallback() {
        @Override
        public void onContinue(RouteRequest request) {
          dispatchResponse(RouteResponse.assemble(RouteStatus.SUCCED, "success"));
        }

        @Override
        public void onIntercept(RouteRequest request, String msg) {
          dispatchResponse(RouteResponse.assemble(RouteStatus.INTERCEPT, msg));
          response.setResult(null);//Clear provider
          intercepted[0] = true;
        }
      });
    }

    if (intercepted[0]) {
      return null;
    }

    // A null result means the chain produced no provider and its response is dispatched; a
    // non-null result is cast unchecked to T, so a wrong T fails at the call site with
    // ClassCastException.
    if (response.getResult() == null) {
      dispatchResponse(response);
      return null;
    } else {
      return (T) response.getResult();
    }
  }

  @Override
  public Object getFragment(@NonNull final Object object) {
    List<RouterInterceptor> checkList = new ArrayList<>();
    // Context validation runs first, then fragment validation, then fragmentProcessor; the global
    // interceptors are not consulted for fragments.
    Collections.addAll(checkList, contextValidator, fragmentValidator, fragmentProcessor);
    RealInterceptorsChain chain = new RealInterceptorsChain(object, routeRequest, checkList);
    RouteResponse response = chain.process();
    // Dispatched whatever the status, so the callback also hears of success; on failure the
    // returned result may be null.
    dispatchResponse(response);
    return response.getResult();
  }

  private Intent buildIntent(@NonNull Object object) {
    List<RouterInterceptor> checkList = new ArrayList<>();
    Collections.addAll(
        checkList,
        contextValidator,
        intentValidator,
        intentProcessor
        );
    RealInterceptorsChain chain = new RealInterceptorsChain(object, routeRequest, checkList);
    RouteResponse response = chain.process();//一个请求执行完了
    // Only failures are dispatched here; on the Context path, success is reported later by
    // startIntentAsync once the interceptors pass.
    if (response.getResult() == null) {
      dispatchResponse(response);
    }
    return (Intent) response.getResult();
  }

  /**
   * 自动选择是否执行拦截
   * @param callback
   */
  private void runInterceptors(final InterceptorCallback callback) {
    DefaultPoolExecutor.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        // Without dump interceptors, the callback runs directly on this pool thread.
        if (dumpInterceptService == null) {
          callback.onContinue(routeRequest);
          return;
        }
        dumpInterceptService.doIntercepts(routeRequest, new InterceptorCallback() {
          @Override
          public void onContinue(RouteRequest request) {
            callback.onContinue(request);
            // In both branches destory runs only after the caller's callback has returned, and it
            // re-reads the static field.
            dumpInterceptService.destory();
          }

          @Override
          public void onIntercept(RouteRequest request, String msg) {
            callback.onIntercept(request, msg);
            dumpInterceptService.destory();
          }
        });
      }
    });
  }

  /**
   * 添加条件拦截器
   */
  @Override
  public IRouter addDumpInterceptors(List<DumpInterceptor> Interceptors) {
    // Replaces any earlier dump service for all instances; the list goes unchanged to init, and
    // returning this allows chaining.
    dumpInterceptService = new DumpInterceptorServiceImp();
    dumpInterceptService.init(Interceptors);
    return this;
  }

  /**
   * 异步线程执行拦截器，通过后启动intent
   * @param context
   * @param intent
   */
  private void startIntentAsync(final Context context, final Intent intent) {
    DefaultPoolExecutor.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        // Green-channel requests skip the global interceptors and succeed at once.
        if (!routeRequest.isGreenChannel()) {
          interceptService.doIntercepts(routeRequest, new InterceptorCallback() {
            @Override
            public void onContinue(RouteRequest request) {// all interceptors are completed
              // Success is dispatched before the start is posted, so the callback can run before
              // the activity starts.
              dispatchResponse(RouteResponse.assemble(RouteStatus.SUCCED, "success"));
              startIntentOnMainThread(context, intent);
            }

            @Override
            public void onIntercept(RouteRequest request, String msg) {// intercepted by interceptors
              dispatchResponse(RouteResponse.assemble(RouteStatus.INTERCEPT, msg));
            }
          });
        } else {
          dispatchResponse(RouteResponse.assemble(RouteStatus.SUCCED, "success"));
          startIntentOnMainThread(context, intent);
        }

      }
    });
  }

  private void dispatchResponse(RouteResponse response) {
    // Non-success statuses are logged as warnings; when a callback is set it fires for every
    // status.
    if (response.getStatus() != RouteStatus.SUCCED) {
      RLog.w(response.getMessage());
    }
    if (routeRequest.getCallBack() != null) {
      // Reports the status, the request URI and the message on the dispatching thread, which for
      // the go paths is a pool thread.
      routeRequest.getCallBack().callback(response.getStatus(), routeRequest.getUri(), response.getMessage());
    }
  }
}
