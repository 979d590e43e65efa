/*
 * Small RxJava 1 helpers: reuse or replace a CompositeSubscription, unsubscribe with a null check,
 * create single-thread schedulers through SingleThreadSchedulerFactory, and share one transformer
 * that subscribes on the io scheduler and delivers on the Android main thread.
 */
package com.dortefen.rx.utils;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RxUtils {
     public static CompositeSubscription createCompositeSubscriptionIfNeed(CompositeSubscription compositeSubscription) {
         // A CompositeSubscription that is already unsubscribed unsubscribes anything added to it
         // at once, so it is replaced rather than reused.
         if (compositeSubscription == null || compositeSubscription.isUnsubscribed()) {
             return new CompositeSubscription();
         } else
             return compositeSubscription;
     }

     public static void unsubscribeIfNotNull(Subscription subscription) {
         if (subscription != null) {
             subscription.unsubscribe();
         }
     }

     public static Scheduler createSingleThreadScheduler() {
         return SingleThreadSchedulerFactory.create(null);
     }

     public static Scheduler createSingleThreadScheduler(String name) {
         return SingleThreadSchedulerFactory.create(name);
     }

     /**
      * One raw, stateless transformer serves every element type; ioToMain casts it, which works
      * because subscribeOn and observeOn leave the element type unchanged.
      */
     private static Observable.Transformer ioToMainTransformer = new Observable.Transformer<Observable, Observable>() {
         @Override
         public Observable call(Observable observable) {
             return observable.subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread());
         }
     };

    public static <T> Observable.Transformer<T, T> ioToMain() {
        return (Observable.Transformer<T, T>) ioToMainTransformer;
    }
}
