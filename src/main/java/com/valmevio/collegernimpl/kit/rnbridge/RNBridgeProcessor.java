/*
 * Runs native routes requested from React Native. Each request resolves its path through Router to
 * a FakeActivityDelegate, which is cached under the request identifier and started on the UI
 * thread of the current activity. The cache is shared state guarded by this object's lock. A
 * delegate leaves the cache when it reports finishing through onCallFinish, and every delegate
 * leaves when an activity or permission result is broadcast to all of them, or on onDestroy.
 * onCreate registers this processor with the RNDataCenter singleton and onDestroy unregisters it,
 * so the two are meant to be paired.
 */
package com.valmevio.collegernimpl.kit.rnbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.collegernimpl.kit.listener.ActivityDestroyListener;
import com.valmevio.collegernimpl.kit.utils.DataUtils;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RNBridgeProcessor implements RNProcessor, DelegateCallBack {
    /**
     * Maps request identifiers to delegates; a repeated identifier replaces the earlier delegate.
     */
    private Map<String, FakeActivityDelegate> delegateCache = new HashMap<>();

    public void onCreate() {
        RNDataCenter.getInstance().registerJsProcessor(this);
    }

    @Override
    public void handlerRNBridgeData(final Context context, HashMap<String, Object> data, final IRequestCallBack requestCallBack) {
        // path selects the route; identifier tags the request in the cache and in every failure
        // callback.
        String path = (String) data.get("path");
        String identifier = (String) data.get("identifier");
        final FakeActivityDelegate delegate = (FakeActivityDelegate)
            Router.build(path)
                .navigation(context);
        // A null navigation result fails the request at once with code -10001.
        if (delegate != null) {
            synchronized (this) {
                // Caching under the identifier lets onCallFinish remove this delegate and lets
                // result broadcasts reach it.
                delegateCache.put(identifier, delegate);
                final HashMap<Object, Object> hashMap = new HashMap<>();
                // The raw bridge data is converted by DataUtils.buildWith and handed to the
                // delegate under the key "requestBean".
                hashMap.put("requestBean", DataUtils.buildWith(data));
                Activity activity = ActivityManagers.Companion.getINSTANCE().getCurrentActivity();
                if (activity == null) {
                    requestCallBack.onFail(identifier, "-10001", "XXX接口在当前版本无法使用，请升级客户端版本", null);
                    return;
                }
                // The delegate starts on the UI thread and gets this processor as its
                // DelegateCallBack, so it can report completion through onCallFinish.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current activity is looked up again when the Runnable runs, so it
                        // can differ from the activity whose thread was used.
                        delegate.onCreate(Objects.requireNonNull(ActivityManagers.Companion.getINSTANCE().getCurrentActivity()), hashMap, requestCallBack, RNBridgeProcessor.this);
                    }
                });
            }
        } else {
            requestCallBack.onFail(identifier,"-10001","XXX接口在当前版本无法使用，请升级客户端版本", null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            synchronized (this) {
                // synchronizedMap wraps delegateCache itself, so the clear() below empties the
                // shared cache; every cached delegate receives the result, not only the one that
                // started the activity.
                Map<String, FakeActivityDelegate> strongDelegateCache = Collections.synchronizedMap(delegateCache);
                for (FakeActivityDelegate delegate : strongDelegateCache.values()) {
                    delegate.onActivityResult(ActivityManagers.Companion.getINSTANCE().getCurrentActivity(), requestCode, resultCode, data);
                }
                // All delegates are dropped after a single result, whether or not they used it.
                strongDelegateCache.clear();
            }
        } catch (ConcurrentModificationException e) {

        }
    }

    /**
     * Like onActivityResult, it forwards to every delegate and then empties the shared cache,
     * under this object's lock.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        synchronized (this) {
            Map<String, FakeActivityDelegate> strongDelegateCache = Collections.synchronizedMap(delegateCache);
            // Looping over a copy of the values lets a delegate call onCallFinish during its
            // callback (same thread, reentrant lock) without breaking the iteration.
            for (FakeActivityDelegate delegate : new ArrayList<>(strongDelegateCache.values())) {
                delegate.onRequestPermissionsResult(ActivityManagers.Companion.getINSTANCE().getCurrentActivity(), requestCode, permissions, grantResults);
            }
            strongDelegateCache.clear();
        }
    }


    /**
     * 监听业务逻辑处理完成回调
     */
    @Override
    public void onCallFinish(String identifier) {
        // Empty identifiers are ignored; removing an identifier that is not cached has no effect.
        if (!TextUtils.isEmpty(identifier)) {
            synchronized (this) {
                delegateCache.remove(identifier);
            }
        }
    }

    public void onDestroy() {
        // After unregistering, RNDataCenter builds a fresh processor for the next request.
        RNDataCenter.getInstance().unRegisterJsProcessor();
        synchronized (this) {
            Map<String, FakeActivityDelegate> strongDelegateCache = Collections.synchronizedMap(delegateCache);
            for (FakeActivityDelegate delegate : strongDelegateCache.values()) {
                // Only delegates implementing ActivityDestroyListener are told about teardown; all
                // delegates are then dropped.
                if (delegate instanceof ActivityDestroyListener) {
                    ((ActivityDestroyListener) delegate).onActivityDestroy();
                }
            }
            strongDelegateCache.clear();
            delegateCache.clear();
        }
    }
}
