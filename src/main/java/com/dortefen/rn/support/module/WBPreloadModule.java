/*
 * Lets JavaScript start a native React Native preload for the current page and learn the outcome
 * through a callback. applyPreload checks its arguments, picks the page trigger's BeiDouBean (or
 * an "unknown" one), and runs callNativePreload inside an Rx Observable subscribed and observed on
 * the Android main thread. The preload result reaches JavaScript straight from the
 * IWubaPreloadCallback, not through the Observer, which only logs. The last Subscription is kept
 * so onHostDestroy can unsubscribe it.
 */
package com.dortefen.rn.support.module;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.preload.IWubaPreloadCallback;
import com.dortefen.rn.preload.WubaRNPreload;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 触发 RN 预加载，并通过回调返回结果
 */
public class WBPreloadModule extends WubaReactContextBaseJavaModule {
    /**
     * Holds only the most recent applyPreload subscription; each call overwrites it, so
     * onHostDestroy can cancel only the last one.
     */
    private Subscription subscription;

    public WBPreloadModule(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    @Override
    public void onHostDestroy() {
        super.onHostDestroy();
        // Unsubscribing only detaches the logging Observer; the JavaScript callback was handed
        // directly to WubaRNPreload.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }


    @ReactMethod
    public void applyPreload(String bundleId, final Callback callback) {
        // Both argument checks return without invoking the callback, so JavaScript gets no reply
        // in these cases, only a log entry.
        if (TextUtils.isEmpty(bundleId)) {
            WubaRNLogger.e("Invoke the applyPreload of WBPreloadModule, however the paramters: bundleid is NULL");
            return;
        }
        if (callback == null) {
            WubaRNLogger.e("Invoke the applyPreload of WBPreloadModule, however the paramters: callback is NULL");
            return;
        }

        final IWubaRNTrigger trigger = getPageRNTrigger();
        final BeiDouBean bean;
        // Without a page trigger, the preload is still attempted with a bean labelled "unknown".
        if (trigger == null) {
            bean = new BeiDouBean("unknown");
        } else {
            bean = trigger.getBeiDouBean();
        }
        // subscribeOn the main thread means callNativePreload itself runs on the main thread, not
        // on a background scheduler.
        subscription = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                callNativePreload(bean, callback);
                subscriber.onNext(null);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        WubaRNLogger.i("WBPreload onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        WubaRNLogger.e("WBPreload onError: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        WubaRNLogger.i("WBPreload onNext");
                    }
                });
    }

    /**
     * Converts the preload outcome into a map for JavaScript. Success gives {state: "0"}, and
     * failure gives {state: "1", msg}. A null or empty errMsg becomes an empty msg, so the key is
     * always present on failure.
     */
    private static void callNativePreload(@NonNull BeiDouBean bean, @NonNull final Callback callback) {
        WubaRNPreload.applyPreload(bean, new IWubaPreloadCallback() {
            @Override
            public void onPreloadSuccess() {
                WritableMap args = Arguments.createMap();
                args.putString("state", "0");
                callback.invoke(args);
            }

            @Override
            public void onPreloadFailed(String errMsg) {
                WritableMap args = Arguments.createMap();
                args.putString("state", "1");
                args.putString("msg", !TextUtils.isEmpty(errMsg) ? errMsg : "");
                callback.invoke(args);
            }
        });
    }
}
