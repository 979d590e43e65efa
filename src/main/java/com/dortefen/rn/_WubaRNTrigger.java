/*
 * Binds a Fragment to React Native page loading and its lifecycle. The constructor finds the id of
 * the view that will host the React root, either from the WubaRNVector annotation or, when that id
 * is 0, from a method annotated with ReactRootViewContainer. It then creates an RNCommonPresenter
 * and, if the fragment implements IWubaRNVector, initializes and binds it with the fragment's
 * protocol. Lifecycle callbacks are forwarded to the presenter, to the ReactInstanceManager and to
 * JS as device events. Release loading goes through the presenter (cache, then hot update), while
 * debug loading builds its own WubaRN, the only place wubaRN is set.
 */
package com.dortefen.rn;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dortefen.rn.annotation.ReactRootViewContainer;
import com.dortefen.rn.annotation.WubaRNVector;
import com.dortefen.rn.common.IPresenter;
import com.dortefen.rn.common.RNCommonFragment;
import com.dortefen.rn.common.RNCommonPresenter;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.common.vector.IWubaRNVector;
import com.dortefen.rn.debug.DevHelper;
import com.dortefen.rn.strategy.PrefetchBean;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rn.views.FixedRNGestureHandlerEnabledRootView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rx.Subscriber;

public final class _WubaRNTrigger implements IWubaRNTrigger, IPresenter {

    //context
    private final Fragment fragment;
    /**
     * Resolved lazily from containerId by createRootView once the fragment's view exists, and set
     * back to null in onDestroy.
     */
    private ViewGroup container;
    //RN
    private WubaRN wubaRN;
    private RNCommonPresenter presenter;

    private String protocol;
    private int containerId;
    private IWubaRNVector wubaRNVector;

    /**
     * When the annotation is missing or no id other than 0 is found, this returns before the
     * presenter is created and leaves containerId at 0.
     */
    public _WubaRNTrigger(@NonNull final Fragment fragment) {
        this.fragment = fragment;
        final Class clz = fragment.getClass();
        final WubaRNVector reactRootViewContainer = (WubaRNVector) clz.getAnnotation(WubaRNVector.class);
        if (reactRootViewContainer == null) {
            return;
        }
        int containerId = reactRootViewContainer.containerId();
        if (containerId == 0) {
            try {
                // getDeclaredMethods sees only methods declared on the fragment's own class, not
                // inherited ones. The first annotated one is invoked with no arguments, and its
                // result must be an Integer (an int return is boxed) or the cast throws.
                // Reflection failures are rethrown as IllegalStateException.
                Method[] methods = clz.getDeclaredMethods();
                for (Method method : methods) {
                    ReactRootViewContainer container = method.getAnnotation(ReactRootViewContainer.class);
                    if (container == null) {
                        continue;
                    }
                    method.setAccessible(true);
                    containerId = (Integer) method.invoke(fragment);
                    break;
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
        if (containerId == 0) {
            return;
        }
        this.containerId = containerId;
        presenter = new RNCommonPresenter(this);
        if (this.fragment instanceof IWubaRNVector){
            wubaRNVector = (IWubaRNVector) fragment;
            protocol = wubaRNVector.getProtocol();
            //初始化数据
            presenter.initRN(this.fragment.getContext(), protocol);
            presenter.bind((IWubaRNVector) fragment);
            // An RNCommonFragment registers its delegate as the holder instead of itself.
            if (fragment instanceof RNCommonFragment){
                presenter.registHolder(((RNCommonFragment) fragment).getFragmentDelegate());
            } else {
                presenter.registHolder(fragment);
            }
            WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "_WubaRNTrigger() registHolder", fragment);
        }
        // Paired with stopDevHelper in onDestroy; both calls use the application context, so the
        // fragment must be attached to an activity here.
        DevHelper.getInstance().startDevHelper(fragment.getActivity().getApplicationContext());
    }

    /**
     * Each of the four lifecycle methods below does nothing while the fragment is not added.
     * Together they send JS the sequence "view_will_resume" (start), "view_resume" (resume),
     * "view_will_pause" (pause), "view_pause" (stop).
     */
    @Override
    public void onStart() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "onStart()", fragment.isAdded(), wubaRN);
        if (!fragment.isAdded()) {
            return;
        }
        presenter.emitPageWillResume2JS();
        emitDeviceEvent("view_will_resume", null);
    }

    @Override
    public void onResume() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "onResume()", fragment.isAdded(), wubaRN);
        if (!fragment.isAdded()) {
            return;
        }
        // Only the debug path sets wubaRN, so only there is the ReactInstanceManager resumed from
        // this class.
        if (wubaRN != null) {
            wubaRN.getReactInstanceManager().onHostResume(fragment.getActivity());
        }
        presenter.onResume(fragment);
        presenter.emitPageResumed2JS();
        emitDeviceEvent("view_resume", null);
    }

    @Override
    public void onPause() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "onPause()", fragment.isAdded(), wubaRN);
        if (!fragment.isAdded()) {
            return;
        }
        if (wubaRN != null) {
            wubaRN.getReactInstanceManager().onHostPause(fragment.getActivity());
        }
        presenter.onPause(fragment);
        presenter.emitPageWillPause2JS();
        emitDeviceEvent("view_will_pause", null);

    }

    @Override
    public void onStop() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "onStop()", fragment.isAdded(), wubaRN);
        if (!fragment.isAdded()) {
            return;
        }
        presenter.emitPagePaused2JS();
        emitDeviceEvent("view_pause", null);
    }

    /**
     * Unlike the other lifecycle methods, this runs whether or not the fragment is added. The
     * order is: pause the presenter, destroy the React host, unmount the container's first child
     * if it is a root view, drop the container, destroy the presenter, call WubaRNTrigger.remove
     * for the fragment, then destroy wubaRN and unregister the fragment id that loadDebug
     * registered.
     */
    @Override
    public void onDestroy() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "onDestroy");
        DevHelper.getInstance().stopDevHelper(fragment.getActivity().getApplicationContext());
        presenter.onPause(fragment);
        if (wubaRN != null) {
            wubaRN.getReactInstanceManager().onHostDestroy(fragment.getActivity());
        }
        if (container != null) {
            // Only the child at index 0 is checked and unmounted here.
            View child = container.getChildAt(0);
            if (child instanceof ReactRootView) {
                ((ReactRootView) child).unmountReactApplication();
            }
        }
        container = null;
        presenter.onDestroy(fragment);
        WubaRNTrigger.remove(fragment);
        if (wubaRN != null) {
            wubaRN.onDestroy(fragment.getActivity());
            WubaRNManager.getInstance().removeRNFragment(wubaRN.getFragmentID());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!fragment.isAdded()) {
            return;
        }
        // When a debug WubaRN exists, the result goes to it alone and the presenter never sees it.
        if (wubaRN != null) {
            wubaRN.onActivityResult(fragment.getActivity(), requestCode, resultCode, data);
            return;
        }
        presenter.onActivityResult(fragment.getActivity(), requestCode, resultCode, data);
    }

    /**
     * presenter.loadCache emits a Boolean, and true starts a hot update with a second, newly
     * created root view. Errors are only logged, and no hot update follows them. createRootView
     * may return null, which is passed on as is.
     */
    @Override
    public void loadRelease() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "start load cache release bundle");
        //加载本地缓存
        presenter.loadCache(createRootView()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "load cache completed");
                WubaRNLogger.i("Load cache completed.");
            }

            @Override
            public void onError(Throwable e) {
                WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "load cache error", e);
                WubaRNLogger.e(e);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                //请求热更新
                if (aBoolean) {
                    WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "start hot update");
                    presenter.doHotUpdate(createRootView());
                }
            }
        });
    }

    @Override
    public void loadDebug() {
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "start load debug bundle");
        if (!fragment.isAdded()) {
            WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "load debug bundle failed: fragment is not added");
            return;
        }
        // createRootView adds this view to the container only when isDebug() is true, and returns
        // null if the container cannot be found.
        final ReactRootView reactRootView = createRootView();
        // 创建一个debug的bundle 加载器
        wubaRN = new WubaRN(fragment.getContext(), "index");
        // 设置异常回调
        wubaRN.setExceptionCallback(new WubaRN.ExceptionCallBack() {
            @Override
            public void catchException(Exception exception) {
                // Exceptions are passed to the fragment only when it implements IWubaRNVector;
                // otherwise they are just logged.
                WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "load debug bundle catch exception: ", Log.getStackTraceString(exception));
                if (wubaRNVector != null) {
                    wubaRNVector.exception(exception);
                }
            }
        });
        // wubaRN onResume
        wubaRN.onResume(fragment.getActivity(), (DefaultHardwareBackBtnHandler) fragment.getContext());

        // Registered under its fragment id so onDestroy can remove it through removeRNFragment.
        // The onResume call above casts the fragment's context, so the hosting activity must
        // implement DefaultHardwareBackBtnHandler or it throws ClassCastException.
        WubaRNManager.getInstance().registFragmentByFragmentID(wubaRN.getFragmentID() , fragment);
        // 开启加载
        wubaRN.start(reactRootView, "Wuba", null, presenter.getBundleid());
        // DevHelper is given the instance manager only after loading has started.
        DevHelper.getInstance().setReactInstanceManager(wubaRN.getReactInstanceManager());

    }

    @Override
    public RNCommonBean getProtocolData() {
        return presenter.getProtocolData();
    }

    @Override
    public BeiDouBean getBeiDouBean() {
        // Builds a new bean on each call from the presenter's bundle id, the protocol read in the
        // constructor, and presenter.pid.
        return new BeiDouBean(presenter.getBundleid(), protocol, presenter.pid);
    }

    @Override
    public void emitEvent2JS(String type, Object data) {
        presenter.emitEvent2React(type, data);
        if (!"prepare_finish_page".equals(type)) {
            emitDeviceEvent(type, data);
        }
        if ("prepare_finish_page".equals(type)) {
            presenter.onBackPressed();
            if (wubaRN != null) {
                wubaRN.getReactInstanceManager().onBackPressed();
                ReactContext reactContext = wubaRN.getReactInstanceManager().getCurrentReactContext();
                if (reactContext != null) {
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("prepare_finish_page", null);
                }
            }
        }
    }

    @Override
    public boolean isBundleHadLoaded() {
        return presenter.isBundleHadLoaded();
    }

    /**
     * Skips when the activity is gone or finishing, and posts the reload to the UI thread because
     * a view is created there and handed to the presenter; the calling thread may be any thread.
     */
    @Override
    public void reloadBundle() {
        if (fragment != null) {
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {  // 在 UI 线程重新加载
                @Override
                public void run() {
                    presenter.reloadBundle(createRootView());
                }
            });
        }
    }

    /**
     * With reInit true and a non-empty protocol, the presenter is re-initialized before the hot
     * update; with an empty protocol the update runs without it.
     */
    @Override
    public void doHotUpdate(boolean reInit) {
        if (!fragment.isAdded() || presenter == null) {
            WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "doHotUpdate failed: fragment is added==", fragment.isAdded(), ", mPresenter is null==", presenter == null);
            return;
        }
        WubaRNManager.getInstance().writeLog(_WubaRNTrigger.class, "doHotUpdate: forceRefresh=", reInit, ", mProtocol=", protocol);
        if (reInit && !TextUtils.isEmpty(protocol)) {
            presenter.initRN(fragment.getContext(), protocol);
        }
        //请求热更新
        presenter.doHotUpdate(createRootView());
    }

    @Override
    public void prefetchBuz(PrefetchBean prefetchBean, Callback callBack) {
        presenter.prefetchBuz(prefetchBean, callBack);
    }


    @Override
    public void statistics(String type, long data) {
        presenter.statistics(type, data);
    }

    @Override
    public boolean isDebug() {
        return RNDebugSwitcher.getInstance().isDebug();
    }

    /**
     * The container is looked up once the fragment's view exists and is then kept. Returns null
     * when the fragment is not added or no view with containerId exists. The new view fills its
     * parent, and only in debug mode is it added to the container here; otherwise it is returned
     * detached.
     */
    private ReactRootView createRootView() {
        if (container == null && fragment.getView() != null) {
            container = fragment.getView().findViewById(containerId);
        }
        if (!fragment.isAdded() || container == null) {
            return null;
        }
        ReactRootView reactRootView = new FixedRNGestureHandlerEnabledRootView(fragment.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        reactRootView.setLayoutParams(params);
        if (isDebug()) {
            container.addView(reactRootView);
        }
        return reactRootView;
    }

    /**
     * Does nothing on the release path, where wubaRN is null, and before the React context has
     * been created.
     */
    private void emitDeviceEvent(String type, Object data) {
        if (wubaRN != null) {
            ReactContext reactContext = wubaRN.getReactInstanceManager().getCurrentReactContext();
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(type, data);
            }
        }
    }

    /**
     * Replaces what the container shows with rootView: existing root views are unmounted and
     * removed, other children are only hidden. Does nothing until createRootView has resolved the
     * container.
     */
    @Override
    public void overloadReactRootView(ReactRootView rootView) {
        if (container == null) {
            return;
        }
        int count = container.getChildCount();
        // Iterates from the end because removeView shifts later indices. For example, with
        // children [placeholder, oldRoot], i=1 removes oldRoot and i=0 hides placeholder, so each
        // index stays valid.
        for (int i = count - 1; i >= 0; i--) {
            View childAt = container.getChildAt(i);
            if (childAt instanceof ReactRootView) {
                ((ReactRootView) childAt).unmountReactApplication();
                container.removeView(childAt);
            } else {
                childAt.setVisibility(View.GONE);
            }
        }
        container.addView(rootView);
    }
}
