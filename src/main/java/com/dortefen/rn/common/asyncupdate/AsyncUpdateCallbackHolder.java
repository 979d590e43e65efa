/*
 * Pairs an update result with the React Native callback waiting for it, per fragment and per
 * event, whichever of the two arrives first. Each public event method hands either a callback or a
 * HotUpdateInfo to onCallbackStrategy, which stores the first arrival under a key made of the
 * fragment hash code and the event name. When the partner arrives, the event's invoker builds the
 * payload, calls the callback and drops both entries for that key. removeCache clears everything
 * still pending for one fragment.
 */
package com.dortefen.rn.common.asyncupdate;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncUpdateCallbackHolder {
    private static final String ON_CHECK_FOR_UPDATE = "onCheckForUpdate";
    private static final String ON_UPDATE_READY = "onUpdateReady";
    private static final String ON_UPDATE_FAILED = "onUpdateFailed";

    /**
     * key: fragmentHashCode_methodName, 见{@link #getCacheKey(int, String)}
     */
    private final Map<String, Callback> callbacks = new ConcurrentHashMap<>();
    /**
     * Results that arrived before their callback, keyed like callbacks; once a strategy call
     * returns normally, a key sits in at most one of the two maps.
     */
    private final Map<String, HotUpdateInfo> hotUpdateInfos = new ConcurrentHashMap<>();

    /**
     * Holder defers creating the single instance until the first call, and JVM class
     * initialization makes that creation happen once even under concurrent calls.
     */
    public static AsyncUpdateCallbackHolder getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static AsyncUpdateCallbackHolder INSTANCE = new AsyncUpdateCallbackHolder();
    }

    private AsyncUpdateCallbackHolder() {
    }

    /**
     * For example, hash code 42 and "onUpdateReady" give "42_onUpdateReady", and removeCache later
     * matches on the "42_" prefix.
     */
    private static String getCacheKey(int fragmentHashCode, String method) {
        return new StringBuilder(32).append(fragmentHashCode).append("_").append(method).toString();
    }

    /**
     * Only one side is acted on per call: a non-null callback takes precedence, so hotUpdateInfo
     * is ignored when both are given, and nothing happens when both are null.
     */
    private void onCallbackStrategy(
            int fragmentHashCode,
            Callback callback,
            HotUpdateInfo hotUpdateInfo,
            String method,
            @NonNull CallbackInvoker callbackInvoker) {
        final String cacheKey = getCacheKey(fragmentHashCode, method);
        // Lookup, invoke and store form one step under this monitor. Without it, a callback and an
        // info for the same key arriving on two threads could each miss the other and both be
        // stored. removeMethodCache re-enters the same monitor, which Java allows.
        synchronized (this) {
            if (callback != null) {
                HotUpdateInfo cache = hotUpdateInfos.get(cacheKey);
                if (cache == null) {
                    // A later callback for the same key replaces this one without it ever being
                    // called.
                    callbacks.put(cacheKey, callback);
                } else {
                    // have cache
                    callbackInvoker.invoke(callback, cache);
                }
            } else if (hotUpdateInfo != null) {
                Callback cache = callbacks.get(cacheKey);
                // has callback
                if (cache != null) {
                    callbackInvoker.invoke(cache, hotUpdateInfo);
                } else {
                    hotUpdateInfos.put(cacheKey, hotUpdateInfo);
                }
            }
        }
    }

    public void onCheckForUpdate(final int fragmentHashCode, Callback callback, HotUpdateInfo hotUpdateCache) {
        onCallbackStrategy(fragmentHashCode, callback, hotUpdateCache, ON_CHECK_FOR_UPDATE, new CallbackInvoker() {
            @Override
            public void invoke(@NonNull Callback callback, @NonNull HotUpdateInfo cache) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("hasUpdate", cache.hasUpdate);
                writableMap.putString("bundleid", cache.bundleid);
                writableMap.putString("cacheVersion", cache.cacheVersion);
                writableMap.putString("newVersion", cache.newVersion);
                callback.invoke(writableMap);

                // Dropping the key after the call makes the next result for this fragment wait for
                // a new callback, since a React Native callback may be invoked only once.
                removeMethodCache(fragmentHashCode, ON_CHECK_FOR_UPDATE);
            }
        });
    }

    public void onUpdateReady(final int fragmentHashCode, Callback callback, HotUpdateInfo hotUpdateCache) {
        onCallbackStrategy(fragmentHashCode, callback, hotUpdateCache, ON_UPDATE_READY, new CallbackInvoker() {
            @Override
            public void invoke(@NonNull Callback callback, @NonNull HotUpdateInfo cache) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("bundleid", cache.bundleid);
                writableMap.putString("cacheVersion", cache.cacheVersion);
                writableMap.putString("newVersion", cache.newVersion);
                callback.invoke(writableMap);

                removeMethodCache(fragmentHashCode, ON_UPDATE_READY);
            }
        });
    }

    public void onUpdateFailed(final int fragmentHashCode, Callback callback, HotUpdateInfo hotUpdateCache) {
        onCallbackStrategy(fragmentHashCode, callback, hotUpdateCache, ON_UPDATE_FAILED, new CallbackInvoker() {
            @Override
            public void invoke(@NonNull Callback callback, @NonNull HotUpdateInfo cache) {
                // Called with no arguments; the info's fields are unused here, though a non-null
                // info is still what triggers the call.
                callback.invoke();

                removeMethodCache(fragmentHashCode, ON_UPDATE_FAILED);
            }
        });
    }

    /**
     * 移除 callbacks 和 hotUpdateInfos 中相关的信息
     */
    public void removeCache(int fragmentHashCode) {
        synchronized (this) {
            removeCache(callbacks, fragmentHashCode);
            removeCache(hotUpdateInfos, fragmentHashCode);
        }
    }

    private static <T> void removeCache(@NonNull Map<String, T> map, int fragmentHashCode) {
        Iterator<Map.Entry<String, T>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, T> entry = it.next();
            // The prefix includes the separator, so clearing hash 1 leaves keys of hash 11 in
            // place.
            if (entry.getKey().startsWith(fragmentHashCode + "_")) {
                it.remove();
            }
        }
    }

    private void removeMethodCache(int fragmentHashCode, String method) {
        synchronized (this) {
            removeMethodCache(callbacks, fragmentHashCode, method);
            removeMethodCache(hotUpdateInfos, fragmentHashCode, method);
        }
    }

    private static <T> void removeMethodCache(
            @NonNull Map<String, T> map,
            int fragmentHashCode,
            String method) {
        // Removes only this exact key, leaving the fragment's other events pending.
        String cacheKey = getCacheKey(fragmentHashCode, method);
        Iterator<Map.Entry<String, T>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, T> entry = it.next();
            if (entry.getKey().equals(cacheKey)) {
                it.remove();
            }
        }
    }

    private interface CallbackInvoker {
        void invoke(@NonNull Callback callback, @NonNull HotUpdateInfo cache);
    }
}
