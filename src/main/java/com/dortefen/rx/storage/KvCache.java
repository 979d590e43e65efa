package com.dortefen.rx.storage;

import android.content.Context;
import android.text.TextUtils;

import rx.Observable;

/**
 * Key-value access over an IPersistent. init gives the module the application context, which
 * the persistents use for their files and preferences.
 */
public class KvCache {

    public static Context mApplicationCtx;

    public static void init(Context context) {
        mApplicationCtx = context.getApplicationContext();
    }

    public static KvCacheEngine prepareEngine(IPersistent persistent) {
        return new KvCacheEngine(persistent);
    }

    /**
     * Reads and writes typed values as strings. The Async forms do the same work when subscribed.
     */
    public static class KvCacheEngine {
        private final IPersistent mPersistent;

        KvCacheEngine(IPersistent persistent) {
            mPersistent = persistent;
        }

        public boolean putIntSync(String key, int value) {
            return mPersistent.put(key, String.valueOf(value));
        }

        public Observable<Boolean> putIntAsync(final String key, final int value) {
            return Observable.fromCallable(() -> putIntSync(key, value));
        }

        /**
         * -1 when the key holds no number.
         */
        public Observable<Integer> getIntAsync(final String key) {
            return Observable.fromCallable(() -> {
                String value = mPersistent.get(key, null);
                if (TextUtils.isEmpty(value)) {
                    return -1;
                }
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return -1;
                }
            });
        }
    }
}
