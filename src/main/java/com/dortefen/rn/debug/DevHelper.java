/*
 * Reloads the JS bundle when a ReloadEvent arrives on the Rx bus during debugging. The single
 * instance subscribes in its constructor, moves delivery to the main thread and calls
 * handleReloadJS on whatever ReactInstanceManager was last handed in. startDevHelper and
 * stopDevHelper start and stop DevHelperService, whose notification produces those events. Storing
 * the manager and starting the service happen only when RNDebugSwitcher reports debug mode.
 */
package com.dortefen.rn.debug;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rx.RxDataManager;
import com.dortefen.rx.utils.RxWubaSubsriber;

import rx.android.schedulers.AndroidSchedulers;

/**
 * DevHelper
 * 调试期间能够快速reload代码的一个简单中转程序，
 * 收到ReloadEvent后触发reload bundle操作.
 *
 */
public class DevHelper {

    private ReactInstanceManager reactInstanceManager;

    private DevHelper() {
        // The subscription is made once, when the holder first creates the instance, and is never
        // removed.
        RxDataManager.getBus().observeEvents(DevEvent.ReloadEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxWubaSubsriber<DevEvent.ReloadEvent>() {
                    @Override
                    public void onNext(DevEvent.ReloadEvent reloadEvent) {
                        if (reactInstanceManager != null) {
                            reactInstanceManager.getDevSupportManager().handleReloadJS();
                        }
                    }
                });
    }

    public static DevHelper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static final DevHelper instance = new DevHelper();
    }

    public void setReactInstanceManager(ReactInstanceManager mReactInstanceManager) {
        if (!RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }
        this.reactInstanceManager = mReactInstanceManager;
    }

    public void startDevHelper(Context context) {
        if (!RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }
        context.startService(new Intent(context, DevHelperService.class));
    }

    public void stopDevHelper(Context context) {
        // Cleared before the debug check, so later reload events are ignored in any mode.
        reactInstanceManager = null;
        if (!RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }
        context.stopService(new Intent(context, DevHelperService.class));
    }
}
